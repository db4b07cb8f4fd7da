<!-- Stand-in for the maker's web server: a static file, served as it is (the query the app adds
     is ignored). Market page 1, MarketActivity's "Rank 1" choice: it offers the action
     "Quiet ride" (free) for slot A through the JavaScript interface android2 that MarketActivity adds.
     The arguments are encoded as MarketActivity's _ok decodes them; the three download paths
     they carry name http://127.0.0.1:8000/l/action/quiet1.txt to quiet3.txt, so a run serves this
     folder on port 8000. -->
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>Market 1</title></head>
<body>
<h3>Quiet ride</h3>
<p>Speaks less while riding.</p>
<button onclick="android2.callAndroid('action0', 'Quiet%20ride', 'CRVGFBNWdUMHcR1XJAFRUU9STwIdU0BWJw8GUwIUC3INRAAiVwZAD1pZHVckQRYPBBZQHEcaEQ==', 'CRVGFBNWdUMHcR1XJAFRUU9STwIdU0BWJw8GUwIUC3INRAAiVwZAD1pZHVckQRYPBBZTHEcaEQ==', 'CRVGFBNWdUMHcR1XJAFRUU9STwIdU0BWJw8GUwIUC3INRAAiVwZAD1pZHVckQRYPBBZSHEcaEQ==', '', '', 'Speaks%20less%20while%20riding.', 'free')">Get</button>
</body>
</html>

<!-- Stand-in for the maker's web server: a static file, served as it is (the query the app adds
     is ignored). Market page 3, MarketActivity's "Rank 3" choice: it offers the action
     "Rain ride" (free) for slot C through the JavaScript interface android2 that MarketActivity adds.
     The arguments are encoded as MarketActivity's _ok decodes them; the three download paths
     they carry name http://127.0.0.1:8000/l/action/rain1.txt to rain3.txt, so a run serves this
     folder on port 8000. -->
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>Market 3</title></head>
<body>
<h3>Rain ride</h3>
<p>Warns of rain on the way.</p>
<button onclick="android2.callAndroid('action2', 'Rain%20ride', 'CRVGFBNWdUMHcR1XJAFRUU9STwIdU0BWJw8GUwIUC3INRAAiVwZAD1pZHVckQgIPD1NPRksW', 'CRVGFBNWdUMHcR1XJAFRUU9STwIdU0BWJw8GUwIUC3INRAAiVwZAD1pZHVckQgIPD1BPRksW', 'CRVGFBNWdUMHcR1XJAFRUU9STwIdU0BWJw8GUwIUC3INRAAiVwZAD1pZHVckQgIPD1FPRksW', '', '', 'Warns%20of%20rain%20on%20the%20way.', 'free')">Get</button>
</body>
</html>

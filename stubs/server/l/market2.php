<!-- Stand-in for the maker's web server: a static file, served as it is (the query the app adds
     is ignored). Market page 2, MarketActivity's "Rank 2" choice: it offers the action
     "Night ride" (paid: product nightride01, after a free period) for slot B through the
     JavaScript interface android2 that MarketActivity adds.
     The arguments are encoded as MarketActivity's _ok decodes them; the three download paths
     they carry name http://127.0.0.1:8000/l/action/night1.txt to night3.txt, so a run serves this
     folder on port 8000. -->
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>Market 2</title></head>
<body>
<h3>Night ride</h3>
<p>Dims the screen after dark.</p>
<button onclick="android2.callAndroid('action1', 'Night%20ride', 'UEJFERUDI0ZXd0RUcwdUDxhUS1IZVUcFcg1RCAEQACBUEwMnUVMWCgpfRFRzWA9fXhBUTEMcFg==', 'UEJFERUDI0ZXd0RUcwdUDxhUS1IZVUcFcg1RCAEQACBUEwMnUVMWCgpfRFRzWA9fXhBXTEMcFg==', 'UEJFERUDI0ZXd0RUcwdUDxhUS1IZVUcFcg1RCAEQACBUEwMnUVMWCgpfRFRzWA9fXhBWTEMcFg==', '', '', 'Dims%20the%20screen%20after%20dark.', 'nightride01')">Get</button>
</body>
</html>

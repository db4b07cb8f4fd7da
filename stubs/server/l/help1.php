<!-- Stand-in for the maker's web server: a static file, served as it is. HelpActivity only probes
     <serverURL>/l/help<N>.php for HTTP 200; this server has help version 1 alone, so the probe of
     help2.php fails as on a server with one help version. -->
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Help 1</title></head>
<body><p>Help version 1</p></body>
</html>

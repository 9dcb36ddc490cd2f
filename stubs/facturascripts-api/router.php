<?php
// STAND-IN for the FacturaScripts REST API (replaces a real FacturaScripts web install).
// Answers only GET /api/3/plugins, computed from a FacturaScripts-layout folder:
//   $FS_ROOT/Plugins/<folder>/facturascripts.ini (name, version) and
//   $FS_ROOT/Core/Kernel.php ("function version ... return <n>") -> X-Core-Version header.
//   $FS_ROOT/MyFiles/plugins.json ([{"name":..,"enabled":..}]), if present, sets "enabled".
// Token: header X-Auth-Token must equal $FS_TOKEN (missing -> 401, wrong -> 403);
// an empty/unset FS_TOKEN disables the check.
// Run:  FS_ROOT=/path FS_TOKEN=secret php -S 127.0.0.1:8089 router.php
$root = rtrim((string) getenv('FS_ROOT'), '/');
$token = (string) getenv('FS_TOKEN');
$send = function (int $code, $body) { http_response_code($code); header('Content-Type: application/json'); echo json_encode($body); };
if (rtrim(parse_url($_SERVER['REQUEST_URI'], PHP_URL_PATH), '/') !== '/api/3/plugins' || $_SERVER['REQUEST_METHOD'] !== 'GET')
    return $send(404, ['status' => 'error', 'message' => 'not found']);
$given = $_SERVER['HTTP_X_AUTH_TOKEN'] ?? '';
if ($token !== '' && $given === '') return $send(401, ['status' => 'error', 'message' => 'auth-token-required']);
if ($token !== '' && !hash_equals($token, $given)) return $send(403, ['status' => 'error', 'message' => 'auth-token-invalid']);
if ($root === '' || !is_dir("$root/Plugins")) return $send(500, ['status' => 'error', 'message' => 'FS_ROOT has no Plugins/']);

// Same rules as FacturaScriptsKind.parseIni: ';' starts a comment, quotes stripped, last key wins.
$ini = function (string $file): array {
    $out = ['name' => '', 'version' => ''];
    foreach (file($file) as $raw) {
        $line = trim(explode(';', $raw, 2)[0]);
        $i = strpos($line, '=');
        if (!$i) continue;
        $key = strtolower(trim(substr($line, 0, $i)));
        if (isset($out[$key])) $out[$key] = trim(trim(trim(substr($line, $i + 1)), "'\""));
    }
    return $out;
};
$enabled = [];
foreach (json_decode(@file_get_contents("$root/MyFiles/plugins.json") ?: '[]', true) ?: [] as $p)
    if (isset($p['name'])) $enabled[$p['name']] = (bool) ($p['enabled'] ?? true);
$list = [];
foreach (glob("$root/Plugins/*/facturascripts.ini") as $f) {
    $folder = basename(dirname($f));
    $p = $ini($f);
    $v = $p['version'];
    $list[] = ['name' => $p['name'] !== '' ? $p['name'] : $folder, 'folder' => $folder,
        'version' => is_numeric($v) ? (float) $v : $v, 'enabled' => $enabled[$folder] ?? !$enabled];
}
$kernel = @file_get_contents("$root/Core/Kernel.php") ?: '';
$at = strpos($kernel, 'function version');
if ($at !== false && preg_match('/return\s+([0-9.]+)/', substr($kernel, $at), $m)) header('X-Core-Version: ' . $m[1]);
$send(200, $list);

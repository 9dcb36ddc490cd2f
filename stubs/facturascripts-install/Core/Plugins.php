<?php
// STAND-IN for FacturaScripts\Core\Plugins. deploy() lists Plugins/*/facturascripts.ini, empties
// Dinamic/Table/, copies each plugin's Table/*.xml there (as the real deploy merges them) and writes
// the marker Dinamic/deployed.json {"plugins":[...],"time":...}.
namespace FacturaScripts\Core;

final class Plugins
{
    public static function deploy(): bool
    {
        $plugins = array_map(fn($f) => basename(dirname($f)), glob(FS_FOLDER . '/Plugins/*/facturascripts.ini'));
        @mkdir(FS_FOLDER . '/Dinamic/Table', 0777, true);
        array_map('unlink', glob(FS_FOLDER . '/Dinamic/Table/*.xml'));
        foreach ($plugins as $p) {
            foreach (glob(FS_FOLDER . "/Plugins/$p/Table/*.xml") as $xml) {
                copy($xml, FS_FOLDER . '/Dinamic/Table/' . basename($xml));
            }
        }
        $marker = json_encode(['plugins' => $plugins, 'time' => date('c')]);
        return file_put_contents(FS_FOLDER . '/Dinamic/deployed.json', $marker) !== false;
    }
}

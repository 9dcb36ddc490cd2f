<?php
// STAND-IN for FacturaScripts\Core\DbUpdater (no database). rebuild() is a no-op; createOrUpdateTable()
// succeeds when Dinamic/Table/<name>.xml holds a <table>...</table> element (plain text check: php-xml is
// not needed), otherwise fails and getLastError() says why.
namespace FacturaScripts\Core;

final class DbUpdater
{
    private static string $lastError = '';

    public static function rebuild(): void
    {
        self::$lastError = '';
    }

    public static function createOrUpdateTable(string $table): bool
    {
        $file = FS_FOLDER . "/Dinamic/Table/$table.xml";
        $ok = is_file($file) && preg_match('#<table>.*</table>#s', file_get_contents($file)) === 1;
        self::$lastError = $ok ? '' : (is_file($file) ? "no <table>...</table> in $table.xml" : "no $table.xml");
        return $ok;
    }

    public static function getLastError(): string
    {
        return self::$lastError;
    }
}

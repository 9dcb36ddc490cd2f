<?php
// STAND-IN for FacturaScripts\Core\Kernel (the real FacturaScripts core). version() must stay the
// first "return <number>" in this file: OkoGit reads it with a regex (install.sh can rewrite it).
namespace FacturaScripts\Core;

final class Kernel
{
    public static function version(): float
    {
        return 2024.5;
    }

    /** Real Kernel::init boots config, cache, translator...; here it only checks FS_FOLDER. */
    public static function init(): void
    {
        if (!defined('FS_FOLDER') || !is_dir(FS_FOLDER . '/Plugins')) {
            fwrite(STDERR, "Kernel::init: FS_FOLDER has no Plugins/\n");
            exit(2);
        }
    }
}

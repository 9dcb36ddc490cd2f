<?php
// STAND-IN for a FacturaScripts install's Composer autoloader (vendor/autoload.php).
// Maps FacturaScripts\Core\X -> <install>/Core/X.php and FacturaScripts\Dinamic\X -> <install>/Dinamic/X.php.
spl_autoload_register(function (string $class) {
    foreach (['FacturaScripts\\Core\\' => 'Core', 'FacturaScripts\\Dinamic\\' => 'Dinamic'] as $ns => $dir) {
        $file = dirname(__DIR__) . "/$dir/" . str_replace('\\', '/', substr($class, strlen($ns))) . '.php';
        if (strncmp($class, $ns, strlen($ns)) === 0 && is_file($file)) require $file;
    }
});

#!/usr/bin/env python3
"""Lays out the Eclipse IDE that run-eclipse.sh starts.

Copies every bundle gathered in runtime/target/bundles into <eclipse>/plugins as
<Bundle-SymbolicName>_<Bundle-Version>.jar (the names the launcher and Equinox look for) and
writes <eclipse>/configuration/config.ini, which installs them all and starts the IDE application.
"""
import os
import re
import shutil
import sys
import zipfile

# Started early: declarative services, the service-loader mediator that SLF4J needs, its backend.
START = {'org.apache.felix.scr': '@2:start', 'org.apache.aries.spifly.dynamic.bundle': '@2:start',
         'slf4j.jdk14': '@4:start'}
NOT_INSTALLED = ('org.eclipse.osgi', 'org.eclipse.equinox.launcher')


def manifest_headers(jar):
    with zipfile.ZipFile(jar) as archive:
        try:
            text = archive.read('META-INF/MANIFEST.MF').decode('utf-8')
        except KeyError:
            return {}
    headers = {}
    for line in re.sub(r'\r?\n ', '', text).splitlines():
        if ':' in line:
            key, value = line.split(':', 1)
            headers[key.strip()] = value.strip()
    return headers


def main(bundles, eclipse):
    plugins = os.path.join(eclipse, 'plugins')
    configuration = os.path.join(eclipse, 'configuration')
    shutil.rmtree(plugins, ignore_errors=True)
    os.makedirs(plugins)
    os.makedirs(configuration, exist_ok=True)
    entries = []
    for name in sorted(os.listdir(bundles)):
        headers = manifest_headers(os.path.join(bundles, name))
        if 'Bundle-SymbolicName' not in headers:
            print('not a bundle, left out: ' + name)
            continue
        symbolic_name = headers['Bundle-SymbolicName'].split(';')[0].strip()
        jar = '%s_%s.jar' % (symbolic_name, headers.get('Bundle-Version', '0.0.0'))
        shutil.copy(os.path.join(bundles, name), os.path.join(plugins, jar))
        if symbolic_name not in NOT_INSTALLED:
            entries.append('reference:file:' + jar + START.get(symbolic_name, ''))
    with open(os.path.join(configuration, 'config.ini'), 'w') as config:
        config.write('osgi.bundles=' + ','.join(entries) + '\n')
        config.write('osgi.bundles.defaultStartLevel=4\n')
        config.write('eclipse.application=org.eclipse.ui.ide.workbench\n')
    print('%d bundles laid out in %s' % (len(entries) + 2, plugins))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])

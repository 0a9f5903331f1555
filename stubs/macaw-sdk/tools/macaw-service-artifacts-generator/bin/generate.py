# Stand-in for the Macaw SDK, written for this project's tests and trials.
# Not the real generator: it makes a tiny service project from a JSON or YANG descriptor.
# Usage: python3 generate.py <path to service-artifacts-gen.properties>
# Python 3 standard library only.
import json
import os
import re
import shutil
import sys
import zipfile
from xml.sax.saxutils import escape as xml_escape


class GenError(Exception):
    pass


# ---------------------------------------------------------------- properties

def _unescape(text):
    """Undo java.util.Properties escaping in a key or value."""
    out = []
    i, n = 0, len(text)
    while i < n:
        c = text[i]
        if c != '\\' or i + 1 >= n:
            out.append(c)
            i += 1
            continue
        c = text[i + 1]
        i += 2
        if c == 'u':
            code = text[i:i + 4]
            if len(code) < 4 or not re.fullmatch(r'[0-9a-fA-F]{4}', code):
                raise GenError('malformed \\uXXXX escape in properties file')
            out.append(chr(int(code, 16)))
            i += 4
        else:
            out.append({'t': '\t', 'n': '\n', 'r': '\r', 'f': '\f'}.get(c, c))
    # Join UTF-16 surrogate pairs written as two \uXXXX escapes.
    return ''.join(out).encode('utf-16-le', 'surrogatepass').decode('utf-16-le', 'replace')


def _logical_lines(text):
    lines = text.splitlines()
    i = 0
    while i < len(lines):
        line = lines[i].lstrip(' \t\f')
        i += 1
        if not line or line[0] in '#!':
            continue
        # A line ending in an odd number of backslashes continues on the next line.
        while (len(line) - len(line.rstrip('\\'))) % 2 == 1:
            line = line[:-1]
            if i >= len(lines):
                break
            line += lines[i].lstrip(' \t\f')
            i += 1
        yield line


def load_properties(path):
    """Parse a file written by java.util.Properties.store (ISO-8859-1, escapes)."""
    with open(path, 'r', encoding='latin-1') as f:
        text = f.read()
    props = {}
    for line in _logical_lines(text):
        i, n = 0, len(line)
        while i < n:
            c = line[i]
            if c == '\\':
                i += 2
                continue
            if c in '=: \t\f':
                break
            i += 1
        key = line[:i]
        rest = line[i:].lstrip(' \t\f')
        if rest[:1] in ('=', ':'):
            rest = rest[1:].lstrip(' \t\f')
        props[_unescape(key)] = _unescape(rest)
    return props


def java_props_escape(text, is_key=False):
    out = []
    for i, c in enumerate(text):
        if c == '\\':
            out.append('\\\\')
        elif c in '=:#!':
            out.append('\\' + c)
        elif c == ' ' and (is_key or i == 0):
            out.append('\\ ')
        elif c in '\t\n\r\f':
            out.append({'\t': '\\t', '\n': '\\n', '\r': '\\r', '\f': '\\f'}[c])
        elif ord(c) < 0x20 or ord(c) > 0x7e:
            out.append(''.join('\\u%04x' % u for u in _utf16(c)))
        else:
            out.append(c)
    return ''.join(out)


def _utf16(c):
    o = ord(c)
    if o < 0x10000:
        return [o]
    o -= 0x10000
    return [0xD800 + (o >> 10), 0xDC00 + (o & 0x3FF)]


# ---------------------------------------------------------------- descriptor

def read_json_descriptor(path):
    try:
        with open(path, 'r', encoding='utf-8') as f:
            data = json.load(f)
    except OSError as e:
        raise GenError('cannot read service descriptor %s: %s' % (path, e.strerror or e))
    except ValueError as e:
        raise GenError('service descriptor %s is not valid JSON: %s' % (path, e))
    service = data.get('service') if isinstance(data, dict) else None
    if not isinstance(service, dict):
        raise GenError('service descriptor %s has no "service" object' % path)
    name = service.get('name')
    if not isinstance(name, str) or not name.strip():
        raise GenError('service descriptor %s has no "service.name"' % path)

    def text(key):
        v = service.get(key)
        return v if isinstance(v, str) else ''

    package = ''
    try:
        package = service['options']['code-gen']['java']['package-name']
    except (KeyError, TypeError):
        pass
    return {'name': name.strip(), 'namespace': text('namespace'), 'version': text('version'),
            'description': text('description'),
            'package': package if isinstance(package, str) else ''}


def _yang_quoted(lines, word, bare=False):
    # Like the plug-in: the first line containing the word, text inside its first double quotes;
    # with bare, a line without quotes gives the text after the word (prefix mc; gives mc).
    for line in lines:
        if word in line:
            parts = line.split('"')
            if len(parts) > 1:
                return parts[1]
            return line.split(word, 1)[1].strip().replace(';', '') if bare else None
    return None


def read_yang_descriptor(path):
    try:
        with open(path, 'r', encoding='utf-8') as f:
            lines = f.read().splitlines()
    except (OSError, UnicodeDecodeError) as e:
        raise GenError('cannot read YANG module %s: %s' % (path, e))
    name = _yang_quoted(lines, 'prefix', True)
    if not name or not name.strip():
        raise GenError('YANG module %s has no prefix line' % path)
    version = ''
    for line in lines:
        if 'yang-version' in line:
            version = line.split('yang-version', 1)[1].strip().replace(';', '')
            break
    return {'name': name.strip(), 'namespace': _yang_quoted(lines, 'namespace', True) or '',
            'version': version, 'description': _yang_quoted(lines, 'description') or '',
            'package': ''}


# ---------------------------------------------------------------- names

JAVA_KEYWORDS = set('''abstract assert boolean break byte case catch char class const continue
default do double else enum extends final finally float for goto if implements import instanceof
int interface long native new package private protected public return short static strictfp super
switch synchronized this throw throws transient try void volatile while true false null _'''.split())


def java_identifier(text):
    ident = re.sub(r'[^0-9A-Za-z_]', '_', text) or '_'
    if ident[0].isdigit():
        ident = '_' + ident
    return ident + '_' if ident in JAVA_KEYWORDS else ident


def valid_java_package(pkg):
    return bool(pkg) and all(re.fullmatch(r'[A-Za-z_$][A-Za-z0-9_$]*', p) and p not in JAVA_KEYWORDS
                             for p in pkg.split('.'))


def class_name(module):
    words = [w for w in re.split(r'[^0-9A-Za-z]+', module) if w]
    name = ''.join(w[0].upper() + w[1:] for w in words) or 'Macaw'
    if name[0].isdigit():
        name = 'S' + name
    return name + 'Service'


def python_package(module):
    pkg = re.sub(r'[^0-9A-Za-z_]', '_', module)
    return '_' + pkg if pkg[0].isdigit() else pkg


def java_string(text):
    out = []
    for c in text:
        if c in '"\\':
            out.append('\\' + c)
        elif c in '\n\r\t\b\f':
            out.append({'\n': '\\n', '\r': '\\r', '\t': '\\t', '\b': '\\b', '\f': '\\f'}[c])
        elif ord(c) < 0x20 or ord(c) > 0x7e:
            out.append(''.join('\\u%04x' % u for u in _utf16(c)))
        else:
            out.append(c)
    return '"' + ''.join(out) + '"'


def ant_value(text):
    return xml_escape(text.replace('$', '$$'), {'"': '&quot;'})


# ---------------------------------------------------------------- writers

def write(path, content):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8', newline='\n') as f:
        f.write(content)
    print('  wrote %s' % path)


def keep(folder):
    os.makedirs(folder, exist_ok=True)
    if not os.listdir(folder):
        write(os.path.join(folder, '.keep'), '')


def gen_java(impl, svc, module, version, org):
    pkg = svc['package'] if valid_java_package(svc['package']) else \
        'io.macaw.services.' + java_identifier(module.replace('-', '_'))
    if svc['package'] and pkg != svc['package']:
        print('  package name %r is not a valid Java package; using %s' % (svc['package'], pkg))
    cls = class_name(module)
    src = os.path.join(impl, 'src', 'main', 'java', *pkg.split('.'))
    write(os.path.join(src, cls + '.java'), '''// Generated by the stand-in Macaw SDK (for this project's tests and trials).
package %(pkg)s;

public class %(cls)s {

    public static final String NAME = %(name)s;
    public static final String NAMESPACE = %(ns)s;
    public static final String VERSION = %(ver)s;
    public static final String DESCRIPTION = %(desc)s;

    /** Returns the service's name, version and description. */
    public String describe() {
        return NAME + " " + VERSION + ": " + DESCRIPTION;
    }

    public static void main(String[] args) {
        System.out.println(new %(cls)s().describe());
    }
}
''' % {'pkg': pkg, 'cls': cls, 'name': java_string(svc['name']), 'ns': java_string(svc['namespace']),
       'ver': java_string(version), 'desc': java_string(svc['description'])})
    write(os.path.join(impl, 'src', 'main', 'resources', module + '.properties'),
          '# Generated by the stand-in Macaw SDK (for this project\'s tests and trials).\n'
          'name=%s\nnamespace=%s\nversion=%s\n' % (java_props_escape(svc['name']),
                                                   java_props_escape(org), java_props_escape(version)))
    # src/main/lib stays empty: every file in it becomes a library on the project's classpath.
    os.makedirs(os.path.join(impl, 'src', 'main', 'lib'), exist_ok=True)
    for sub in (('src', 'test', 'java'), ('src', 'test', 'resources')):
        keep(os.path.join(impl, *sub))
    write(os.path.join(impl, 'build.xml'), '''<?xml version="1.0" encoding="UTF-8"?>
<!-- Generated by the stand-in Macaw SDK (for this project's tests and trials). -->
<project name="%(m)s" default="dist" basedir=".">
    <property name="module.name" value="%(m)s"/>
    <property name="module.version" value="%(v)s"/>
    <property name="classes.dir" value="build/classes"/>
    <property name="dist.dir" value="dist"/>

    <path id="compile.classpath">
        <fileset dir="src/main/lib" includes="**/*.jar"/>
    </path>

    <target name="clean">
        <delete dir="build"/>
        <delete dir="${dist.dir}"/>
    </target>

    <target name="compile">
        <mkdir dir="${classes.dir}"/>
        <!-- forked: the JDK's javac also runs where Ant runs inside an IDE -->
        <javac srcdir="src/main/java" destdir="${classes.dir}" includeantruntime="false" fork="true"
               source="1.8" target="1.8" encoding="UTF-8" debug="true"
               classpathref="compile.classpath">
            <compilerarg value="-Xlint:-options"/>
        </javac>
        <copy todir="${classes.dir}">
            <fileset dir="src/main/resources" excludes=".keep"/>
        </copy>
    </target>

    <target name="dist" depends="compile">
        <mkdir dir="${dist.dir}"/>
        <jar destfile="${dist.dir}/${module.name}-${module.version}.jar" basedir="${classes.dir}">
            <manifest>
                <attribute name="Implementation-Title" value="${module.name}"/>
                <attribute name="Implementation-Version" value="${module.version}"/>
                <attribute name="Main-Class" value="%(main)s"/>
            </manifest>
        </jar>
    </target>
</project>
''' % {'m': ant_value(module), 'v': ant_value(version), 'main': pkg + '.' + cls})


def gen_python(impl, svc, module, version, org):
    pkg = python_package(module)
    base = os.path.join(impl, 'src', 'main', 'py', pkg)
    header = '# Generated by the stand-in Macaw SDK (for this project\'s tests and trials).\n'
    write(os.path.join(base, '__init__.py'), header +
          'from .service import NAME, NAMESPACE, VERSION, DESCRIPTION, describe\n')
    write(os.path.join(base, 'service.py'), header + '''
NAME = %r
NAMESPACE = %r
VERSION = %r
DESCRIPTION = %r


def describe():
    """Returns the service's name, version and description."""
    return NAME + " " + VERSION + ": " + DESCRIPTION


if __name__ == "__main__":
    print(describe())
''' % (svc['name'], org, version, svc['description']))
    write_copy_build_xml(impl, module, version, 'src/main/py', 'excludes="**/__pycache__/**,**/*.pyc"')


def write_copy_build_xml(impl, module, version, folder, selection):
    """An Ant build.xml whose dist target copies and zips the files of folder that the fileset
    selection (an includes or excludes attribute) picks into dist/."""
    write(os.path.join(impl, 'build.xml'), '''<?xml version="1.0" encoding="UTF-8"?>
<!-- Generated by the stand-in Macaw SDK (for this project's tests and trials). -->
<project name="%(m)s" default="dist" basedir=".">
    <property name="module.name" value="%(m)s"/>
    <property name="module.version" value="%(v)s"/>
    <property name="dist.dir" value="dist"/>

    <target name="clean">
        <delete dir="${dist.dir}"/>
    </target>

    <target name="dist">
        <mkdir dir="${dist.dir}"/>
        <copy todir="${dist.dir}">
            <fileset dir="%(d)s" %(s)s/>
        </copy>
        <zip destfile="${dist.dir}/${module.name}-${module.version}.zip">
            <fileset dir="%(d)s" %(s)s/>
        </zip>
    </target>
</project>
''' % {'m': ant_value(module), 'v': ant_value(version), 'd': folder, 's': selection})


def npm_version(version):
    if re.fullmatch(r'\d+\.\d+\.\d+([-+].*)?', version):
        return version
    if re.fullmatch(r'\d+(\.\d+)?', version):
        return '.'.join((version.split('.') + ['0', '0'])[:3])
    return '0.0.0'


def gen_nodejs(impl, svc, module, version, org):
    write(os.path.join(impl, 'package.json'), json.dumps({
        'name': module, 'version': npm_version(version), 'description': svc['description'],
        'main': 'index.js', 'private': True}, indent=2) + '\n')
    write(os.path.join(impl, 'index.js'), '''// Generated by the stand-in Macaw SDK (for this project's tests and trials).
'use strict';

module.exports = {
    name: %s,
    namespace: %s,
    version: %s,
    description: %s,
    describe: function () {
        return this.name + ' ' + this.version + ': ' + this.description;
    }
};
''' % tuple(json.dumps(v) for v in (svc['name'], org, version, svc['description'])))
    write_copy_build_xml(impl, module, version, '.', 'includes="package.json,index.js"')


GENERATORS = {'java': gen_java, 'python': gen_python, 'nodejs': gen_nodejs}
STAND_IN_JARS = ('macaw-service-api', 'macaw-service-client', 'javax.inject', 'slf4j-api')


def write_jar(path, title, version):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    manifest = ('Manifest-Version: 1.0\r\n'
                'Implementation-Title: %s (stand-in for the Macaw SDK, for tests and trials)\r\n'
                'Implementation-Version: %s\r\n\r\n' % (title, version or '0'))
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as jar:
        jar.writestr(zipfile.ZipInfo('META-INF/', (1980, 1, 1, 0, 0, 0)), '')
        jar.writestr(zipfile.ZipInfo('META-INF/MANIFEST.MF', (1980, 1, 1, 0, 0, 0)), manifest)
    print('  wrote %s' % path)


# ---------------------------------------------------------------- main

def generate(conf_path):
    if not os.path.isfile(conf_path):
        raise GenError('generator properties file not found: %s' % conf_path)
    props = load_properties(conf_path)
    print('Read generator properties from %s' % os.path.abspath(conf_path))

    def required(key):
        value = props.get(key, '').strip()
        if not value:
            raise GenError('required property "%s" is missing or empty' % key)
        return value

    descriptor = required('service.api.descriptor.file')
    model = required('source.model.type').lower()
    out_dir = required('artifacts.output.dir')
    lang = required('project.impl.language').lower()
    if model not in ('json', 'yang'):
        raise GenError('unknown source.model.type "%s" (expected json or yang)' % model)
    if lang not in GENERATORS:
        raise GenError('unknown project.impl.language "%s" (expected java, python or nodejs)' % lang)
    build_tool = props.get('project.build.tool', 'plain-ant').strip() or 'plain-ant'
    if build_tool != 'plain-ant':
        print('  build tool "%s" is not supported by this stand-in; generating plain-ant' % build_tool)
    if not os.path.isfile(descriptor):
        raise GenError('service descriptor file not found: %s' % descriptor)

    svc = read_json_descriptor(descriptor) if model == 'json' else read_yang_descriptor(descriptor)
    module = svc['name']
    if module in ('.', '..') or re.search(r'[/\\\x00]', module):
        raise GenError('module name "%s" cannot be used as a folder name' % module)
    version = props.get('module.version', '').strip() or svc['version'] or '1.0.0'
    org = props.get('project.dist.organization.name', '').strip() or svc['namespace']
    platform = props.get('macaw.platform.version', '').strip()
    gen_impl = props.get('service.gen.option.generate.impl.artifacts', 'true').strip().lower() != 'false'

    module_dir = os.path.join(os.path.abspath(out_dir), module)
    impl = os.path.join(module_dir, 'impl')
    print('Generating %s service "%s" version %s (%s model) into %s'
          % (lang, module, version, model, module_dir))

    # api/<model>/<module>.<model>: a copy of the descriptor
    api_file = os.path.join(module_dir, 'api', model, module + '.' + model)
    os.makedirs(os.path.dirname(api_file), exist_ok=True)
    if os.path.exists(api_file) and os.path.samefile(descriptor, api_file):
        print('  descriptor already in place: %s' % api_file)
    else:
        shutil.copyfile(descriptor, api_file)
        print('  wrote %s' % api_file)
    other = 'yang' if model == 'json' else 'json'
    stale = os.path.join(module_dir, 'api', other, module + '.' + other)
    if os.path.isfile(stale):
        os.remove(stale)
        print('  removed stale %s' % stale)
        if not os.listdir(os.path.dirname(stale)):
            os.rmdir(os.path.dirname(stale))

    # tools/eclipse/lib: stand-in jars for the plug-in's Macaw classpath container
    for jar in STAND_IN_JARS:
        write_jar(os.path.join(module_dir, 'tools', 'eclipse', 'lib', jar + '.jar'), jar, platform)

    # impl/: the project the plug-in imports
    if not gen_impl and os.path.isdir(impl):
        print('  impl artifacts not requested and %s exists; leaving it alone' % impl)
    else:
        os.makedirs(impl, exist_ok=True)
        GENERATORS[lang](impl, svc, module, version, org)
    print('Done: service artifacts for "%s" are in %s' % (module, module_dir))


def main(argv):
    conf = argv[1] if len(argv) > 1 else os.path.join(
        os.path.dirname(os.path.abspath(__file__)), '..', 'conf', 'service-artifacts-gen.properties')
    try:
        generate(conf)
    except GenError as e:
        sys.stderr.write('ERROR: %s\n' % e)
        return 1
    except OSError as e:
        sys.stderr.write('ERROR: %s\n' % e)
        return 1
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv))

#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources), run from the project root.

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their classes.jar and libs/*.jar
   into target/classes (main) or target/test-classes (test), where kotlinc and surefire find them.
2. Links the app's resources with every AAR's resources through Debian's aapt against Debian's framework-res.apk:
   R.java for the app and each library package (compiled into target/classes) and target/resources.ap_.
   The manifest linked is the app's, merged with what a Gradle build's merged manifest takes from the libraries and
   the app needs at start: the androidx.startup initializers (target/AndroidManifest.xml).
3. Writes Robolectric's test_config.properties pointing at that manifest and the resources.

Library resources are fixed on extracted copies only (what aapt 10 of API 29 can't read): <id name=""/> tags,
resource folders for API 30 and newer, and the android:lStar attribute, whose id goes back into R afterwards.
"""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
LSTAR = 0x01010647
INITIALIZERS = []


def unpack(aar, classes, res_root):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar = os.path.join(T, 'aar-jars', name + '-' + os.path.basename(entry))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, 'wb') as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes)
        if res_root is None:
            return None
        res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
        manifest = z.read('AndroidManifest.xml').decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        INITIALIZERS.extend(re.findall(r'<meta-data\s+android:name="([^"]+)"\s+android:value="androidx.startup"', manifest))
        if not res:
            return None
        out = os.path.join(res_root, name)
        for entry in res:
            folder = entry.split('/')[1]
            if re.search(r'-v(\d+)', folder) and int(re.search(r'-v(\d+)', folder).group(1)) >= 30:
                continue
            data = z.read(entry)
            if folder.startswith('values'):
                data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item name="\1" type="id"/>', data)
                data = re.sub(rb'\s*<attr name="android:lStar"\s*/>', b'', data)
            path = os.path.join(out, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)
        return package, os.path.join(out, 'res')


def add_lstar(java):
    """Puts android:lStar back into ColorStateListItem, as aapt left it out, and re-indexes its fields."""
    m = re.search(r'public static final int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};', java)
    if not m or 'ColorStateListItem_android_lStar' in java:
        return java
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
    field = r'public static final int (ColorStateListItem_\w+)\s*=\s*(\d+);'
    fields = dict((int(i), n) for n, i in re.findall(field, java))
    pairs = sorted(list(zip(ids, [fields[i] for i in range(len(ids))])) + [(LSTAR, 'ColorStateListItem_android_lStar')])
    java = re.sub(field, '', java)
    decl = ''.join('public static final int %s=%d;\n        ' % (n, k) for k, (_, n) in enumerate(pairs))
    return java.replace(m.group(0), decl + 'public static final int[] ColorStateListItem={%s};'
                        % ', '.join('0x%08x' % i for i, _ in pairs))


def main():
    for d in ('aar-jars', 'aar-res', 'r-src'):
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    libs = [unpack(a, os.path.join(T, 'classes'), os.path.join(T, 'aar-res')) for a in sorted(glob.glob(T + '/aars/main/*.aar'))]
    for a in sorted(glob.glob(T + '/aars/test/*.aar')):
        unpack(a, os.path.join(T, 'test-classes'), None)
    libs = [l for l in libs if l]
    packages = sorted({p for p, _ in libs})
    with open('src/main/AndroidManifest.xml') as f:
        manifest = f.read()
    provider = ('<provider android:name="androidx.startup.InitializationProvider" android:exported="false"'
                ' android:authorities="store.lightgrab.courier.androidx-startup">%s</provider>\n    </application>'
                % ''.join('<meta-data android:name="%s" android:value="androidx.startup"/>' % i for i in INITIALIZERS))
    with open(os.path.join(T, 'AndroidManifest.xml'), 'w') as f:
        f.write(manifest.replace('</application>', provider))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--extra-packages', ':'.join(packages),
           '-M', T + '/AndroidManifest.xml', '-I', FRAMEWORK, '-S', 'src/main/res']
    for _, res in libs:
        cmd += ['-S', res]
    os.makedirs(T + '/r-src', exist_ok=True)
    cmd += ['-J', T + '/r-src', '-F', T + '/resources.ap_']
    subprocess.run(cmd, check=True)
    sources = glob.glob(T + '/r-src/**/R.java', recursive=True)
    for src in sources:
        with open(src) as f:
            java = add_lstar(f.read())
        with open(src, 'w') as f:
            f.write(java)
    subprocess.run(['javac', '-nowarn', '-d', T + '/classes', '--release', '17'] + sources, check=True)
    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    root = os.getcwd()
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s/%s/AndroidManifest.xml\n' % (root, T))
        f.write('android_resource_apk=%s/%s/resources.ap_\n' % (root, T))
        f.write('android_custom_package=store.lightgrab.courier\n')


if __name__ == '__main__':
    main()

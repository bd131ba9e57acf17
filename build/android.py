#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Unpacks the AAR dependencies (their classes into target/classes, the test AARs' classes into
target/test-aars-classes), compiles their resources and the app's with Debian's aapt2, links them
into target/resources.ap_ keeping every id of the committed R classes (--stable-ids), generates
R classes for the library packages, and writes the properties through which Robolectric finds
the resources."""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
COMMITTED_R = ['src/main/java/id/ralterel/eb/R.java', 'src/main/java/androidx/cardview/R.java',
               'src/main/java/androidx/lifecycle/ktx/R.java']


def run(*cmd):
    subprocess.run(cmd, check=True)


def unzip_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not n.startswith('META-INF/'):
                z.extract(n, dest)


def filter_res(src, dst):
    """aapt2 10 cannot read some resources made for newer SDKs: drop -v30+ folders, expand
    <macro> (material), and give core's android:lStar styleable entry a local attr."""
    shutil.copytree(src, dst, ignore=lambda d, names: [n for n in names
                    if re.search(r'-v(\d+)', n) and int(re.search(r'-v(\d+)', n).group(1)) >= 30])
    macros = {}
    values = glob.glob(dst + '/values*/*.xml')
    for f in values:
        for name, val in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()):
            macros[name] = val.strip()
    for f in glob.glob(dst + '/*/*.xml'):
        text = open(f).read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        for _ in range(3):
            new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if new != text:
            open(f, 'w').write(new)


def resource_names(dirs):
    names = set()
    for d in dirs:
        for f in glob.glob(d + '/*/*'):
            if os.path.basename(os.path.dirname(f)).startswith('values'):
                names.update(re.findall(r'<(?:\w+)[^>]*\bname="([^"]+)"', open(f, errors='ignore').read()))
            else:
                names.add(os.path.basename(f).split('.')[0])
    return {re.sub(r'[.:-]', '_', n): n for n in names}


def stable_ids(names, out):
    lines = []
    for path in COMMITTED_R:
        kind = None
        for line in open(path):
            m = re.match(r'\s*public static final class (\w+)', line)
            if m:
                kind = m.group(1)
            m = re.match(r'\s*public static final int (\w+) = (0x[0-9a-fA-F]+|\d+);', line)
            if m and kind != 'styleable':
                name = names.get(m.group(1), m.group(1).replace('_', '.') if kind == 'style' else m.group(1))
                lines.append('id.ralterel.eb:%s/%s = 0x%08x' % (kind, name, int(m.group(2), 0)))
    open(out, 'w').write('\n'.join(sorted(set(lines))) + '\n')


def main():
    os.makedirs(T + '/classes', exist_ok=True)
    os.makedirs(T + '/flat', exist_ok=True)
    packages, flats, res_dirs = [], [], ['src/main/res']
    for aar in sorted(glob.glob(T + '/aars/*.aar')):
        name = os.path.basename(aar)[:-4]
        d = T + '/aar/' + name
        if not os.path.isdir(d):
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            for jar in [d + '/classes.jar'] + glob.glob(d + '/libs/*.jar'):
                if os.path.exists(jar):
                    unzip_classes(jar, T + '/classes')
        packages.append(re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1))
        if glob.glob(d + '/res/*/*'):
            flat = '%s/flat/%s.zip' % (T, name)
            if not os.path.exists(flat):
                shutil.rmtree(d + '/res-f', ignore_errors=True)
                filter_res(d + '/res', d + '/res-f')
                run('aapt2', 'compile', '--dir', d + '/res-f', '-o', flat)
            flats.append(flat)
            res_dirs.append(d + '/res-f')
    for aar in glob.glob(T + '/test-aars/*.aar'):
        with zipfile.ZipFile(aar) as z:
            z.extract('classes.jar', T + '/test-aars/' + os.path.basename(aar)[:-4])
        unzip_classes(T + '/test-aars/' + os.path.basename(aar)[:-4] + '/classes.jar', T + '/test-aars-classes')

    app_flat = T + '/flat/app.zip'
    if os.path.exists(app_flat):
        os.remove(app_flat)
    run('aapt2', 'compile', '--dir', 'src/main/res', '-o', app_flat)
    stable_ids(resource_names(res_dirs), T + '/stable-ids.txt')
    gen = T + '/generated-sources/r'
    shutil.rmtree(gen, ignore_errors=True)
    extra = sorted(set(p for p in packages if p not in ('androidx.cardview', 'androidx.lifecycle.ktx')))
    cmd = ['aapt2', 'link', '-o', T + '/resources.ap_', '-I', FRAMEWORK, '--manifest',
           'src/main/AndroidManifest.xml', '--auto-add-overlay', '--stable-ids', T + '/stable-ids.txt',
           '--java', gen, '--extra-packages', ':'.join(extra), '--output-text-symbols', T + '/R.txt']
    for f in flats + [app_flat]:
        cmd += ['-R', f]
    run(*cmd)
    for path in COMMITTED_R:
        if os.path.exists(gen + path[len('src/main/java'):]):
            os.remove(gen + path[len('src/main/java'):])

    props = T + '/test-classes/com/android/tools'
    os.makedirs(props, exist_ok=True)
    with open(props + '/test_config.properties', 'w') as f:
        f.write('android_resource_apk=%s/resources.ap_\n' % os.path.abspath(T))
        f.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
        f.write('android_custom_package=id.ralterel.eb\n')


if __name__ == '__main__':
    main()

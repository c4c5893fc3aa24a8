#!/usr/bin/env python3
"""Android resource step of the Maven build (run by antrun at generate-sources, from the root).

1. Unpacks each AAR that maven-dependency-plugin copied to target/aar-files into target/aar/<name>/
   and its classes.jar and libs/*.jar into target/classes.
2. Makes the libraries' resources readable by Debian's aapt v1 (Android 10).
3. Copies src/main/res to target/app-res and adds values/public.xml, generated from the committed
   R.java, so that aapt gives every app resource the id R.java holds.
4. Links everything with aapt against Debian's framework-res.apk into target/app.ap_, writes the
   libraries' R classes to target/generated-sources/r (the committed R.java stays the app's R) and
   the test_config.properties that Robolectric reads.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.getcwd()
TARGET = os.path.join(ROOT, "target")
AAR_FILES = os.path.join(TARGET, "aar-files")
AAR_DIR = os.path.join(TARGET, "aar")
CLASSES = os.path.join(TARGET, "classes")
R_OUT = os.path.join(TARGET, "generated-sources", "r")
APP_RES = os.path.join(TARGET, "app-res")
ASSETS = os.path.join(TARGET, "assets")
APK = os.path.join(TARGET, "app.ap_")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
RES = os.path.join(ROOT, "src", "main", "res")
R_JAVA = os.path.join(ROOT, "src", "main", "java", "com", "peltetra", "app", "R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.peltetra.app"
SKIPPED_ENTRIES = re.compile(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$")
FILE_TYPES = {"layout", "drawable", "xml", "mipmap", "font", "raw", "anim", "menu", "color"}


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def unpack(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry.endswith("/"):
                continue
            if (entry in ("classes.jar", "R.txt", "AndroidManifest.xml")
                    or entry.startswith(("libs/", "res/", "assets/"))):
                z.extract(entry, dest)


def extract_classes(jar):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if not entry.endswith("/") and not SKIPPED_ENTRIES.match(entry):
                z.extract(entry, CLASSES)


def fix_library_res(lib):
    """The changes that aapt v1 needs to take resources written for aapt2 and newer platforms."""
    res = os.path.join(lib, "res")
    for folder in os.listdir(res):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
    declared_ids = set()
    for path in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
        text = read(path)
        fixed = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", fixed)
        fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
        fixed = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                       r'<item type="dimen" format="fraction" name="\1">\2</item>', fixed)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
        fixed = re.sub(r'\s+android:lStar="[^"]*"', "", fixed)
        declared_ids.update(re.findall(r'<item type="id" name="([^"]+)"', fixed))
        if fixed != text:
            write(path, fixed)
    return declared_ids


def inline_macros(libs):
    """aapt2's <macro> resources do not exist in aapt v1: each @macro/ reference gets its value."""
    macros, files = {}, []
    for lib in libs:
        for path in glob.glob(os.path.join(lib, "res", "**", "*.xml"), recursive=True):
            text = read(path)
            files.append(path)
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[name] = value.strip()
    if not macros:
        return
    def resolve(value):
        while value.startswith("@macro/"):
            value = macros[value[len("@macro/"):]]
        return value
    for path in files:
        text = read(path)
        fixed = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        fixed = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: resolve(m.group(0)), fixed)
        if fixed != text:
            write(path, fixed)


def declare_r_txt_ids(lib, declared_ids):
    """aapt v1 rejects an @id/ reference that comes before the id is defined."""
    r_txt = os.path.join(lib, "R.txt")
    if not os.path.exists(r_txt):
        return
    ids = sorted(set(re.findall(r"^int id (\S+) ", read(r_txt), re.M)) - declared_ids)
    if ids:
        items = "".join('  <item type="id" name="%s"/>\n' % i for i in ids)
        write(os.path.join(lib, "res", "values", "r_txt_ids.xml"),
              "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s</resources>\n" % items)


def prepare_libraries():
    libs = []
    fresh = []
    for aar in sorted(glob.glob(os.path.join(AAR_FILES, "*.aar"))):
        lib = os.path.join(AAR_DIR, os.path.basename(aar)[:-len(".aar")])
        if not os.path.isdir(lib):
            unpack(aar, lib)
            fresh.append(lib)
        libs.append(lib)
    for lib in fresh:
        for jar in [os.path.join(lib, "classes.jar")] + glob.glob(os.path.join(lib, "libs", "*.jar")):
            if os.path.exists(jar):
                extract_classes(jar)
    with_res = [lib for lib in libs if os.path.isdir(os.path.join(lib, "res"))]
    fresh_res = [lib for lib in fresh if lib in with_res]
    for lib in fresh_res:
        declare_r_txt_ids(lib, fix_library_res(lib))
    if fresh_res:
        inline_macros(with_res)
    return with_res


def app_resource_names():
    """(type, name) of every resource that src/main/res defines, with '.' of styles read as '_'."""
    names = {}
    for path in glob.glob(os.path.join(RES, "*", "*")):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        if folder in FILE_TYPES:
            name = os.path.basename(path).split(".")[0]
            names[(folder, name)] = name
        if folder == "values":
            text = read(path)
            for kind, name in re.findall(r'<(\w+)\s+name="([^"]+)"', text):
                kind = {"item": None, "string-array": "array", "integer-array": "array",
                        "declare-styleable": "styleable"}.get(kind, kind)
                if kind:
                    names[(kind, name.replace(".", "_"))] = name
            for kind, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                names[(kind, name)] = name
    return names


def write_app_res():
    """src/main/res plus a public.xml that pins each id of the committed R.java."""
    shutil.rmtree(APP_RES, ignore_errors=True)
    shutil.copytree(RES, APP_RES)
    existing = app_resource_names()
    publics, ids = [], []
    kind = None
    for line in read(R_JAVA).splitlines():
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"static int (\w+) = (\d+);", line)
        if not m:
            continue
        name, value = m.group(1), int(m.group(2))
        if kind == "id":
            ids.append('  <item type="id" name="%s"/>\n' % name)
            resource = name
        else:
            resource = existing.get((kind, name))
        if resource:
            publics.append('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, resource, value))
    write(os.path.join(APP_RES, "values", "public.xml"),
          "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s%s</resources>\n"
          % ("".join(ids), "".join(publics)))


def library_package(lib):
    m = re.search(r'package="([^"]+)"', read(os.path.join(lib, "AndroidManifest.xml")))
    return m.group(1)


def link(with_res):
    shutil.rmtree(R_OUT, ignore_errors=True)
    os.makedirs(R_OUT)
    os.makedirs(ASSETS, exist_ok=True)
    packages = sorted({library_package(lib) for lib in with_res} - {PACKAGE})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "--non-constant-id", "-M", MANIFEST, "-I", FRAMEWORK, "-S", APP_RES]
    for lib in sorted(with_res):
        cmd += ["-S", os.path.join(lib, "res")]
    cmd += ["-A", ASSETS, "-J", R_OUT, "--extra-packages", ":".join(packages), "-F", APK]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(R_OUT, *PACKAGE.split("."), "R.java"))
    for path in glob.glob(os.path.join(R_OUT, "**", "R.java"), recursive=True):
        text = read(path)
        fixed = re.sub(r"(\n\s*public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)",
                       r"\1\n        public static final int ColorStateListItem_android_lStar = \2;",
                       text)
        if fixed != text:
            write(path, fixed)


def write_test_config():
    write(os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties"),
          "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
          "android_custom_package=%s\n" % (MANIFEST, APK, ASSETS, PACKAGE))


if __name__ == "__main__":
    os.makedirs(CLASSES, exist_ok=True)
    libraries_with_res = prepare_libraries()
    write_app_res()
    link(libraries_with_res)
    write_test_config()

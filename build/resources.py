#!/usr/bin/env python3
"""Resource step of the Maven build (phase generate-sources), in place of the Android Gradle plugin.

1. Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes go to
   target/classes (test-only AARs to target/test-classes), its res/ to target/aar-res.
2. Rewrites the few resource forms that Debian's aapt v1 can't read.
3. Compiles src/main/res and the AARs' resources with aapt against Debian's framework-res.apk into
   target/resources.ap_, the resource apk that Robolectric loads.
4. Writes an R class for each AAR package from the ids aapt gave, into
   target/generated-sources/aar-r.
5. Fails when an id that aapt gave differs from the hand-written src/main/java/ralvelin/mobile/R.java.
6. Writes Robolectric's com/android/tools/test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
APK = os.path.join(TARGET, "resources.ap_")


def unpack(kind, classes_dir):
    """Returns (name, res dir or None, package, R.txt text) for each AAR of this kind."""
    libs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", kind, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with z.open(entry) as jar_file, zipfile.ZipFile(jar_file) as jar:
                        for member in jar.namelist():
                            if member.endswith((".class", ".kotlin_module")):
                                jar.extract(member, classes_dir)
            manifest = z.read("AndroidManifest.xml").decode()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            r_txt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
            res_dir = None
            if any(e.startswith("res/") and not e.endswith("/") for e in z.namelist()):
                res_dir = os.path.join(TARGET, "aar-res", name)
                shutil.rmtree(res_dir, ignore_errors=True)
                for entry in z.namelist():
                    if entry.startswith("res/") and not entry.endswith("/"):
                        z.extract(entry, res_dir)
                res_dir = os.path.join(res_dir, "res")
                rewrite_for_aapt1(res_dir)
        libs.append((name, res_dir, package, r_txt))
    return libs


def rewrite_for_aapt1(res_dir):
    layout_ids = set()
    for path in glob.glob(os.path.join(res_dir, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        folder = os.path.basename(os.path.dirname(path))
        new = text
        if folder.startswith("values"):
            new = re.sub(r'<id\s+(name="[^"]+")\s*/>', r'<item type="id" \1/>', new)
            new = re.sub(r'<id\s+(name="[^"]+")\s*>\s*</id>', r'<item type="id" \1/>', new)
            new = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", new)
        else:
            layout_ids.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', text))
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)
    if layout_ids:
        os.makedirs(os.path.join(res_dir, "values"), exist_ok=True)
        with open(os.path.join(res_dir, "values", "aapt1_layout_ids.xml"), "w") as f:
            f.write("<resources>\n")
            for name in sorted(layout_ids):
                f.write(f'    <item type="id" name="{name}"/>\n')
            f.write("</resources>\n")


def read_symbols(r_txt):
    """R.txt lines: 'int type name 0x7f..' or 'int[] styleable name { .. }'."""
    symbols = {}
    for line in r_txt.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r_class(package, symbols, app_symbols, out_dir):
    by_type = {}
    for (res_type, name), (java_type, value) in symbols.items():
        java_type, value = app_symbols.get((res_type, name), (java_type, value))
        by_type.setdefault(res_type, []).append((java_type, name, value))
    lines = [f"package {package};", "", "public final class R {"]
    for res_type in sorted(by_type):
        lines.append(f"    public static final class {res_type} {{")
        for java_type, name, value in sorted(by_type[res_type], key=lambda s: s[1]):
            lines.append(f"        public static {java_type} {name} = {value};")
        lines.append("    }")
    lines.append("}")
    path = os.path.join(out_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(lines) + "\n")


def check_app_r(app_symbols):
    with open(os.path.join(BASE, "src/main/java/ralvelin/mobile/R.java")) as f:
        source = f.read()
    wrong = []
    for block in re.finditer(r"static final class (\w+)\s*\{(.*?)\n    \}", source, re.S):
        res_type = block.group(1)
        for name, value in re.findall(r"public static int (\w+) = (\d+);", block.group(2)):
            given = app_symbols.get((res_type, name))
            if given is not None and int(given[1], 16) != int(value):
                wrong.append(f"R.{res_type}.{name}: R.java {value}, aapt {int(given[1], 16)}")
    if wrong:
        sys.exit("aapt's ids differ from R.java (pin them in res/values/public.xml):\n" + "\n".join(wrong))


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    gen = os.path.join(TARGET, "aapt-gen")
    r_out = os.path.join(TARGET, "generated-sources", "aar-r")
    for d in (classes, test_classes, gen):
        os.makedirs(d, exist_ok=True)
    shutil.rmtree(r_out, ignore_errors=True)

    libs = unpack("main", classes)
    unpack("test", test_classes)

    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", MANIFEST, "-A", os.path.join(BASE, "src/main/assets"),
           "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", gen, "-F", APK,
           "-S", os.path.join(BASE, "src/main/res")]
    for _, res_dir, _, _ in libs:
        if res_dir:
            cmd += ["-S", res_dir]
    subprocess.run(cmd, check=True)

    with open(os.path.join(gen, "R.txt")) as f:
        app_symbols = read_symbols(f.read())
    packages = {}
    for _, _, package, r_txt in libs:
        packages.setdefault(package, {}).update(read_symbols(r_txt))
    for package, symbols in packages.items():
        if symbols:
            write_r_class(package, symbols, app_symbols, r_out)
    check_app_r(app_symbols)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n")
        f.write(f"android_resource_apk={APK}\n")
        f.write("android_custom_package=ralvelin.mobile\n")


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Android build steps that Maven has no plug-in for here (run by exec-maven-plugin at generate-sources).

1. Puts each AAR's classes.jar and libs/*.jar (from target/aars) into target/classes.
2. Copies each AAR's res/ with the rewrites Debian's aapt 1 needs, then compiles src/main/res with
   them into target/resources.ap_ (the APK resources Robolectric reads).
3. Writes each library's R class from its R.txt names with the ids aapt gave; the committed R
   classes (the app's, androidx.credentials.play.services.auth) are compiled as they are.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
CLASSES = os.path.join(TARGET, "classes")
LIB_RES = os.path.join(TARGET, "library-res")
APP_R = os.path.join(TARGET, "aapt-r")
LIB_R = os.path.join(TARGET, "generated-sources", "library-r")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
RESOURCES_APK = os.path.join(TARGET, "resources.ap_")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMMITTED_R = {"app.evvidex.code", "androidx.credentials.play.services.auth"}
# Its res is left out: the committed R holds its one style, which only its hidden activity uses.
SKIP_RES = {"credentials-play-services-auth.aar"}
MAX_API = 29  # the API level of Debian's framework-res.apk


def extract_classes(aar):
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(TARGET, "jar.tmp")
                with open(jar, "wb") as out:
                    out.write(archive.read(name))
                with zipfile.ZipFile(jar) as classes:
                    for entry in classes.namelist():
                        if entry.endswith(".class") or not (entry.endswith("/") or entry.startswith("META-INF/")):
                            classes.extract(entry, CLASSES)
                os.remove(jar)


def rewrite_values(text, macros):
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)


def copy_res(name, res_dir):
    out = os.path.join(LIB_RES, name)
    macros = {}
    for folder in os.listdir(res_dir):
        if folder.startswith("values"):
            for file in os.listdir(os.path.join(res_dir, folder)):
                with open(os.path.join(res_dir, folder, file), encoding="utf-8") as f:
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                        macros[m.group(1)] = m.group(2)
    for folder in os.listdir(res_dir):
        api = re.search(r"-v(\d+)(-|$)", folder)
        if api and int(api.group(1)) > MAX_API:
            continue
        os.makedirs(os.path.join(out, folder), exist_ok=True)
        for file in os.listdir(os.path.join(res_dir, folder)):
            source = os.path.join(res_dir, folder, file)
            target = os.path.join(out, folder, file)
            if not file.endswith(".xml"):
                shutil.copyfile(source, target)
                continue
            with open(source, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            else:
                text = inline_macros(text.replace('"@id/', '"@+id/'), macros)
            with open(target, "w", encoding="utf-8") as f:
                f.write(text)
    return out


def read_symbols(path):
    """R.txt lines: '<int|int[]> <type> <name> <value>' -> {(type, name): (kind, value)}."""
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(package, names, app_symbols):
    classes = {}
    for (kind, res_type, name) in sorted(names):
        kind_value = app_symbols.get((res_type, name))
        if kind_value is None:
            kind_value = (kind, "{ }" if kind == "int[]" else "0")
        classes.setdefault(res_type, []).append((name, kind_value))
    styleable = dict(classes.get("styleable", []))
    if "ColorStateListItem_android_lStar" in styleable and "ColorStateListItem_lStar" in styleable:
        styleable["ColorStateListItem_android_lStar"] = styleable["ColorStateListItem_lStar"]
        classes["styleable"] = sorted(styleable.items())
    lines = ["package %s;" % package, "", "public final class R {"]
    for res_type in sorted(classes):
        lines.append("    public static final class %s {" % res_type)
        for name, (kind, value) in classes[res_type]:
            if kind == "int[]":
                value = "new int[] " + value.replace("{ }", "{}")
            lines.append("        public static %s %s = %s;" % (kind, name, value))
        lines.append("    }")
    lines.append("}")
    folder = os.path.join(LIB_R, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    os.makedirs(CLASSES, exist_ok=True)
    for folder in (LIB_RES, APP_R, LIB_R):
        shutil.rmtree(folder, ignore_errors=True)
        os.makedirs(folder)
    libraries = []  # (aar file name, package, R.txt names)
    for name in sorted(os.listdir(AARS)):
        aar = os.path.join(AARS, name)
        extract_classes(aar)
        unpacked = os.path.join(TARGET, "aar-unpacked", name)
        shutil.rmtree(unpacked, ignore_errors=True)
        with zipfile.ZipFile(aar) as archive:
            members = [m for m in archive.namelist()
                       if m.startswith("res/") or m in ("R.txt", "AndroidManifest.xml")]
            archive.extractall(unpacked, members)
        res_dir = os.path.join(unpacked, "res")
        if os.path.isdir(res_dir) and os.listdir(res_dir) and name not in SKIP_RES:
            res_dir = copy_res(name, res_dir)
        else:
            res_dir = None
        with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        r_txt = os.path.join(unpacked, "R.txt")
        names = set()
        if os.path.exists(r_txt):
            names = {(kind, t, n) for (t, n), (kind, _) in read_symbols(r_txt).items()}
        libraries.append((res_dir, package, names))

    command = ["aapt", "package", "-f", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
               "-F", RESOURCES_APK, "-J", APP_R, "--output-text-symbols", APP_R, "-S", APP_RES]
    for res_dir, _, _ in libraries:
        if res_dir:
            command += ["-S", res_dir]
    aapt = subprocess.run(command, capture_output=True, text=True)
    if aapt.returncode != 0:
        raise SystemExit(aapt.stdout + aapt.stderr)

    app_symbols = read_symbols(os.path.join(APP_R, "R.txt"))
    by_package = {}
    for _, package, names in libraries:
        if names and package not in COMMITTED_R:
            by_package.setdefault(package, set()).update(names)
    for package, names in by_package.items():
        write_library_r(package, names, app_symbols)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.evvidex.code\n"
                % (RESOURCES_APK, MANIFEST))


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Android step of the Maven build (generate-sources).

Maven resolves the AARs but puts none on a class path, and there is no Android build tool here.
This unpacks each AAR in target/aars: its classes.jar (and libs/*.jar) go into target/classes so
that javac and surefire see them; its res/ is linked with the app's by Debian's aapt, which writes
R for the app package and for each library package. Robolectric finds the linked resources
through com/android/tools/test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
RES = os.path.join(ROOT, "src/main/res")
ASSETS = os.path.join(ROOT, "src/main/assets")
# Packages whose R the code imports though their AAR has no manifest package of that name.
EXTRA_PACKAGES = ["butterknife"]


def unpack(aar, into, classes):
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    jars = [os.path.join(into, "classes.jar")] + glob.glob(os.path.join(into, "libs", "*.jar"))
    for jar in jars:
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if name.endswith("/") or name.startswith("META-INF/"):
                    continue
                z.extract(name, classes)
    # aapt 1 reads <id name="x"/> in values files as an error; it takes <item type="id" .../>.
    for xml in glob.glob(os.path.join(into, "res", "values*", "*.xml")):
        text = open(xml, encoding="utf-8").read()
        fixed = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', fixed)
        if fixed != text:
            open(xml, "w", encoding="utf-8").write(fixed)


def package_of(manifest):
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def main():
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        into = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        stamp = os.path.join(into, ".unpacked")
        if not os.path.exists(stamp):
            shutil.rmtree(into, ignore_errors=True)
            unpack(aar, into, classes)
            open(stamp, "w").close()
        res = os.path.join(into, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        pkg = package_of(os.path.join(into, "AndroidManifest.xml"))
        if pkg and pkg not in packages:
            packages.append(pkg)
    packages += [p for p in EXTRA_PACKAGES if p not in packages]

    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-M", MANIFEST, "-S", RES]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["--auto-add-overlay", "--extra-packages", ":".join(packages), "-I", FRAMEWORK, "-F", apk]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    run = subprocess.run(cmd, capture_output=True, text=True)
    if run.returncode != 0:
        sys.exit("aapt failed:\n" + run.stdout + run.stderr)

    config = os.path.join(classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n")
        f.write(f"android_resource_apk={apk}\n")
        if os.path.isdir(ASSETS):
            f.write(f"android_merged_assets={ASSETS}\n")
        f.write("android_custom_package=securetrading.mpos.trust\n")


if __name__ == "__main__":
    main()

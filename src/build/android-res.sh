#!/usr/bin/env bash
# Android resource step for the Maven build (run by exec-maven-plugin from the project dir, after
# maven-dependency-plugin copied every AAR to target/aar-files/ and the test-scope ones to target/test-aar-files/).
#   1. unzip each AAR to target/aars/<name>/; its classes.jar (+ libs/*.jar) -> target/classes
#      (test-scope AARs -> target/test-classes)
#   2. AAR res fix-up for aapt v1 (aapt2-only syntax, see fix_res)
#   3. a tiny 'android' supplement package giving aapt the IDs of framework attrs newer than API 29 (android:lStar ...)
#   4. aapt package: app res + all AAR res -> target/app.ap_ (binary resources + manifest + assets) and R.java for the
#      app package plus every library package that has resources (--extra-packages)
#   5. target/test-classes/com/android/tools/test_config.properties for Robolectric's binary-resources mode
# usage: android-res.sh <app package>
set -euo pipefail
PKG=$1
T=target
FW=/usr/share/android-framework-res/framework-res.apk          # API 29, from Debian's android-framework-res
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p $T/native $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools

# --- 1+2: per-AAR work, once (marker file) --------------------------------------------------------------------------
# aapt2-only syntax in AAR res that aapt v1 rejects, rewritten in place:
#   <macro name="m">?attr/x</macro> + @macro/m  -> value inlined, definition dropped   (material >= 1.9)
#   <id name="x"/>                              -> <item type="id" name="x"/>          (lifecycle, savedstate, activity)
#   <attr format="..." name="android:x"/>      -> <attr name="android:x"/>            (constraintlayout 2.1)
#   attr="@id/x" used before any "@+id/x"       -> attr="@+id/x"                       (material layouts)
#   <dimen name="x">30%</dimen>                 -> <item type="dimen" format="fraction" ...> (material >= 1.9)
fix_res() {   # $1 = res dir
  perl -0777 -e '
    use File::Find; my (%m, @x);
    find(sub { push @x, $File::Find::name if /\.xml$/ }, $ARGV[0]);
    for (@x) { open my $h, "<", $_ or die; my $s = <$h>; $m{$1} = $2 while $s =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
    for my $f (@x) { open my $h, "<", $f or die; my $s = <$h>; my $o = $s;
      $s =~ s/[ \t]*<macro name="[^"]+">[^<]*<\/macro>\n?//g;
      1 while $s =~ s/\@macro\/([\w.]+)/defined $m{$1} ? $m{$1} : die "unknown macro $1 in $f\n"/ge;
      $s =~ s/<id name=/<item type="id" name=/g;
      $s =~ s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
      $s =~ s/="\@id\//="\@+id\//g;
      $s =~ s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
      if ($s ne $o) { open $h, ">", $f or die; print $h $s } }' "$1"
}
for f in $T/aar-files/*.aar $T/test-aar-files/*.aar; do
  [ -f "$f" ] || continue
  case $f in $T/test-*) d=$T/test-aars/$(basename "$f" .aar)/ out=$T/test-classes ;;   # androidx.test:monitor ...
                     *) d=$T/aars/$(basename "$f" .aar)/      out=$T/classes ;; esac
  [ -f "$d.done" ] && continue
  rm -rf "$d" && mkdir -p "$d" && unzip -qqo "$f" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do if [ -f "$j" ]; then unzip -qqo "$j" -d $out; fi; done
  if [ -d "$d"res ]; then fix_res "$d"res; fi
  touch "$d.done"
done

# --- 3: framework supplement (attrs added after API 29 that library resources reference) ----------------------------
SUP=src/build/framework-supplement
if [ ! -f $T/framework-supplement.apk ] || [ -n "$(find $SUP -newer $T/framework-supplement.apk)" ]; then
  aapt package -f -x -M $SUP/AndroidManifest.xml -S $SUP/res -F $T/framework-supplement.apk
fi

# --- 4: aapt (skipped when nothing it reads changed since the last target/app.ap_) --------------------------------------
if [ ! -f $T/app.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml src/main/assets src/build $T/aar-files \
                                       -newer $T/app.ap_ 2>/dev/null | head -1)" ]; then
  S=(-S src/main/res); EXTRA=()
  for d in $T/aars/*/; do
    [ -d "$d"res ] && S+=(-S "$d"res)
    [ -s "$d"R.txt ] && EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  done
  EXTRA+=(com.yudiz.android.utillib)   # the R that com/quarivio/view/ImageChooserView.java reads (one R serves all)
  A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  aapt package -f -m --auto-add-overlay --no-version-vectors --max-res-version 30 \
    -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
    -I $FW -I $T/framework-supplement.apk \
    --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" \
    -J $T/generated-sources/r -F $T/app.ap_ > >(grep -v '^max res' || true) \
    2> >(grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' -e '^max res' >&2 || true)

  # aapt writes the full R.java (every resource, ~2.5 MB) into each --extra-packages package; javac would compile it 25
  # times. Keep the app's one (inner classes made non-final) and turn each library R into empty subclasses: the library
  # bytecode's getstatic androidx/foo/R$id.bar resolves through the superclass.
  APP_R=$T/generated-sources/r/${PKG//.//}/R.java
  sed -i 's/^    public static final class \([a-z]*\) {/    public static class \1 {/' $APP_R
  for p in "${EXTRA[@]}"; do
    { echo "package $p;"; echo "public final class R {"
      sed -n "s/^    public static class \([a-z]*\) {/    public static final class \1 extends $PKG.R.\1 {}/p" $APP_R
      echo "}"; } > $T/generated-sources/r/${p//.//}/R.java
  done
fi

# --- 5: Robolectric build-system API --------------------------------------------------------------------------------
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$PKG
EOF

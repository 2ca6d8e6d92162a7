#!/bin/bash
# Build step run by Maven (generate-sources): puts the Android libraries named in $1 (the pom's
# android.libs) on the class paths and compiles the app's and their resources with Debian's aapt.
set -e
a=target/android
mkdir -p $a/aar target/classes target/test-classes/com/android/tools
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  for lib in $1; do
    IFS=: read -r g n v t <<< "$lib"
    echo "<dependency><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > $a/pom.xml
mvn -q -f $a/pom.xml dependency:copy-dependencies -DoutputDirectory=lib -Dmdep.prependGroupId=true

res=(-S src/main/res) packages=
for f in $a/lib/*; do
  name=$(basename "$f")
  # androidx.test's classes are the tests' only
  out=target/classes; [[ $name == androidx.test* ]] && out=target/test-classes
  if [[ $name == *.jar ]]; then unzip -qo "$f" -d $out; continue; fi
  dir=$a/aar/${name%.aar}
  unzip -qo "$f" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $out
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  # aapt 1 reads ids only as items, and Debian's framework-res (API 29) has no android:lStar
  sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' $dir/res/values*/*.xml 2>/dev/null || true
done

rm -rf $a/r && mkdir $a/r
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "${packages#:}" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $a/r -F $a/resources.apk
# The app's own R stays the one in src/main/java
rm $a/r/com/dranovel/cuttothechase/R.java
javac -nowarn -d target/classes $(find $a/r -name R.java)

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$a/resources.apk
android_custom_package=com.dranovel.cuttothechase
EOF

# The stand-in update server's certificate, which the tests' JVM trusts (see the pom's argLine)
[ -f target/updates.p12 ] || keytool -genkeypair -keyalg RSA -alias updates -dname CN=updates.example \
  -ext SAN=dns:updates.example -validity 3650 -keystore target/updates.p12 -storepass stand-in 2>/dev/null

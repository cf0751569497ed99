# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res
# joins the app's and Capacitor's in one aapt run, which makes target/app.ap_ for Robolectric and
# the libraries' R classes in target/r. The app's own R.java is the committed one.
set -e
cap=$1
cd target
rm -rf r && mkdir -p r classes
res="" packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  if [ -d "$dir/res" ]; then
    # aapt1 knows neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/android:lStar/android_lStar/g' -e 's/<attr name="android_lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S "../$cap/res" $res \
  -A "../$cap/assets" -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "$packages" -F app.ap_
rm r/com/velvator/blogreader/R.java

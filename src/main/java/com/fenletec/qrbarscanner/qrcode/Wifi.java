package com.fenletec.qrbarscanner.qrcode;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.widget.Toast;

import com.fenletec.qrbarscanner.R;
import com.fenletec.qrbarscanner.lib.Common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Wifi {
    /**
     * Adds the network from WIFI QR content through WifiManager.addNetwork and connects to it;
     * where Android 10 and later refuse that, the alert's OK suggests it to the system instead.
     * Missing fields default to "" and hidden to false.
     */
    public static void connectNetwork(Context context, String strQRCodeContent) {
        Map<String, String> map = Wifi.parseContent(strQRCodeContent);

        String strT = ""; //WEP or WPA/WPA2
        if(map.containsKey("T") == true) {
            strT = map.get("T");
        }
        String strS = ""; //Network Name
        if(map.containsKey("S") == true) {
            strS = map.get("S");
        }
        String strP = ""; //Password
        if(map.containsKey("P") == true) {
            strP = map.get("P");
        }
        boolean isH = false; //Hidden
        if(map.containsKey("H") == true) {
            // Boolean.valueOf yields true only for "true" in any case; "", "1" or "yes" mean not
            // hidden.
            isH = Boolean.valueOf(map.get("H"));
        }

        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects SSID and passphrase wrapped in double quotes; "house" becomes
        // "\"house\"".
        conf.SSID = String.format("\"%s\"", strS);
        if("WEP".equals(strT) == true) {
            conf.hiddenSSID = isH;
            // A key of 10 or 26 hex digits is a hex key and goes unquoted; others are ASCII keys.
            conf.wepKeys[0] = strP.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}") ? strP : String.format("\"%s\"", strP);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.wepTxKeyIndex = 0;
        } else if(strT.startsWith("WPA") == true) {
            conf.hiddenSSID = isH;
            conf.preSharedKey = String.format("\"%s\"", strP);
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        } else {
            conf.hiddenSSID = isH;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int networkId = wifiManager.addNetwork(conf);
        // addNetwork returns -1 on failure. On Android 10 and later (SDK above P) apps may no
        // longer add networks this way, so that case offers the network as a suggestion on OK.
        if(networkId == -1) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                final String strSsid = strS, strPassword = strP;
                Common.alert(context, "", context.getString(R.string.msg_wifi_error_01), Common.AlertType.INFO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectNetwork10(context, strSsid, strPassword);
                    }
                });
            } else {
                Common.alert(context, "", context.getString(R.string.msg_wifi_error_02), Common.AlertType.INFO, null);
            }
        } else {
            // Order matters: drop the current link, make sure Wi-Fi is on, enable the new network
            // while disabling others, reconnect, then persist.
            wifiManager.disconnect();
            wifiManager.setWifiEnabled(true);
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
            wifiManager.saveConfiguration();
            Toast.makeText(context, R.string.msg_wifi_info_01, Toast.LENGTH_SHORT).show();
        }
    }

    private static void connectNetwork10(Context context, String strS, String strP) {
        // Suggests the same SSID as open, WPA2 and WPA3 so the system can match whichever the
        // access point uses. The builder takes SSID and passphrase unquoted.
        WifiNetworkSuggestion networkSuggestion1 = new WifiNetworkSuggestion.Builder()
                .setSsid(strS)
                .setIsAppInteractionRequired(true)
                .build();
        WifiNetworkSuggestion networkSuggestion2 = new WifiNetworkSuggestion.Builder()
                .setSsid(strS)
                .setWpa2Passphrase(strP)
                .setIsAppInteractionRequired(true)
                .build();
        WifiNetworkSuggestion networkSuggestion3 = new WifiNetworkSuggestion.Builder()
                .setSsid(strS)
                .setWpa3Passphrase(strP)
                .setIsAppInteractionRequired(true)
                .build();
        List<WifiNetworkSuggestion> list = new ArrayList<>();
        list.add(networkSuggestion1);
        list.add(networkSuggestion2);
        list.add(networkSuggestion3);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int status = wifiManager.addNetworkSuggestions(list);
        // A duplicate add counts as success, so scanning the same code twice raises no alert.
        if(status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS || status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {

        } else {
            Common.alert(context, "Alert", "addNetworkSuggestions Error:"+ status, Common.AlertType.INFO, null);
        }
    }

    public static Map<String, String> parseContent(String strQRCodeContent) {
        /*
        - Qr Code Type : WIFI
        - Format : Wifi:T:<WPA|WEP|nopass|blank>;S:<SSID>;P:<PASSWORD>;H:<true|false|blank>;;
        - Examples:
        WIFI:S:<SSID>;T:<WPA|WEP|nopass>;P:<PASSWORD>;;
        WIFI:S:house;T:WPA;P:13900000;;
        WIFI:S:house;T:WEP;P:13900000;;
        WIFI:S:house;T:nopass;;
        WIFI:S:house;T;;
         */
        Map<String, String> map = new LinkedHashMap<>();

        // Drops the 5-character "WIFI:" prefix. Fields are split on each ";" that is not escaped,
        // that is, after no or an even number of backslashes, and the trailing ";;" produces no
        // entries.
        strQRCodeContent = strQRCodeContent.substring(5);
        String[] arrayContent = strQRCodeContent.split("(?<=(?<!\\\\)(?:\\\\\\\\){0,20});");
        for(int i = 0;i < arrayContent.length;i++) {
            // Splitting on ":" and re-joining from index 2 keeps colons inside values. "P:ab:cd"
            // gives P = "ab:cd".
            String[] arrayContentChild = arrayContent[i].split(":");
            // Only the uppercase keys T, S, P and H are kept. Unknown keys are ignored, and a
            // repeated key keeps its last value.
            if("T".equals(arrayContentChild[0]) == true
                    || "S".equals(arrayContentChild[0]) == true
                    || "P".equals(arrayContentChild[0]) == true
                    || "H".equals(arrayContentChild[0]) == true) {

                // A blank value ("T;" or "P:;") leaves no second element after split
                String strValue = arrayContentChild.length > 1 ? arrayContentChild[1] : "";
                for(int k = 2;k < arrayContentChild.length;k++) {
                    strValue += (":" + arrayContentChild[k]);
                }
                // Drops the escaping backslashes: "pw\;1" gives "pw;1".
                strValue = strValue.replaceAll("\\\\(.)", "$1");

                // LinkedHashMap preserves the order the fields appear in the code, which is the
                // order toString prints them.
                map.put(arrayContentChild[0], strValue);
            }
        }

        return map;
    }

    public static String toString(Context context, String strQRCodeContent) {
        Map<String, String> map = Wifi.parseContent(strQRCodeContent);

        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, String> entry : map.entrySet()) {
            // Labels come from "name_wifi_T", "name_wifi_S" and so on. A missing resource (id 0)
            // prints the bare key.
            int toStringId = context.getResources().getIdentifier("name_wifi_" + entry.getKey(), "string", context.getPackageName());
            if(toStringId == 0) {
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            } else {
                /**
                 * T String ->  WPA , Res (WPA)
                 * S String ->  <SSID>, Res (Network Name)
                 * P String ->  <PASSWORD>, Res (Password)
                 * H String ->  <true|false|blank>, Res (Hidden)
                 */
                sb.append(context.getString(toStringId)).append(": ").append(entry.getValue()).append("\n");
            }
        }

        return sb.toString();
    }
}

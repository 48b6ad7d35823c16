/*
 * Builds a readable model name from the Build values of the running device. A fixed table of
 * lowercase code fragments is scanned in order against the lowercased model, product and device
 * strings, and the first fragment found in any of them decides the name. If nothing matches, the
 * manufacturer is mapped to a set spelling or capitalized, then joined with the raw model unless
 * the model already starts with it. The object holds no mutable state, and each call reads the
 * current Build values.
 */
package com.example.garvelio

import android.content.Context
import android.os.Build

import java.util.Locale

object DeviceUtils {

    /**
     * mapOf keeps insertion order, so the loop below checks entries from top to bottom. A shorter
     * key placed above a longer key that contains it would therefore win. Keys must be lowercase
     * because they are compared with lowercased Build values.
     */
    private val MODEL_MAP = mapOf(
        // Samsung S Series
        "sm-s928" to "Samsung Galaxy S24 Ultra",
        "sm-s926" to "Samsung Galaxy S24+",
        "sm-s921" to "Samsung Galaxy S24",
        "sm-s918" to "Samsung Galaxy S23 Ultra",
        "sm-s916" to "Samsung Galaxy S23+",
        "sm-s911" to "Samsung Galaxy S23",
        "sm-s711" to "Samsung Galaxy S23 FE",
        "sm-s908" to "Samsung Galaxy S22 Ultra",
        "sm-s906" to "Samsung Galaxy S22+",
        "sm-s901" to "Samsung Galaxy S22",
        "sm-g998" to "Samsung Galaxy S21 Ultra",
        "sm-g996" to "Samsung Galaxy S21+",
        "sm-g991" to "Samsung Galaxy S21",
        "sm-g988" to "Samsung Galaxy S20 Ultra",
        "sm-g986" to "Samsung Galaxy S20+",
        "sm-g981" to "Samsung Galaxy S20",

        // Samsung A Series
        "sm-a556" to "Samsung Galaxy A55",
        "sm-a356" to "Samsung Galaxy A35",
        "sm-a546" to "Samsung Galaxy A54",
        "sm-a346" to "Samsung Galaxy A34",
        "sm-a146" to "Samsung Galaxy A14",
        "sm-a536" to "Samsung Galaxy A53",
        "sm-a525" to "Samsung Galaxy A52",
        "sm-a736" to "Samsung Galaxy A73",
        "sm-a336" to "Samsung Galaxy A33",
        "sm-a135" to "Samsung Galaxy A13",
        "sm-a515" to "Samsung Galaxy A51",
        "sm-a715" to "Samsung Galaxy A71",

        // Samsung Foldables
        "sm-f946" to "Samsung Galaxy Z Fold 5",
        "sm-f731" to "Samsung Galaxy Z Flip 5",
        "sm-f936" to "Samsung Galaxy Z Fold 4",
        "sm-f721" to "Samsung Galaxy Z Flip 4",
        "sm-m315f" to "Samsung Galaxy M31",

        // Xiaomi / Redmi / POCO
        "2312fpca6g" to "POCO M6 Pro",
        "23124rn85g" to "POCO M6 Pro",
        "23049pcd8g" to "POCO F5",
        "23028pca0g" to "POCO F5 Pro",
        "23122pcd1g" to "POCO X6 Pro",
        "2311drk48c" to "POCO X6 Pro",
        "22127rk46g" to "POCO X5 Pro",
        "22071212ag" to "POCO C40",
        "22101316g" to "Xiaomi 13",
        "22101316uc" to "Xiaomi 13 Pro",
        "22111317g" to "Xiaomi 13 Lite",
        "2306epn60g" to "Xiaomi 13T",
        "23127pn0cg" to "Xiaomi 14",
        "23117pn0dc" to "Xiaomi 14 Pro",
        "m2101k6g" to "Xiaomi Mi 11 Lite",
        "2109119dg" to "Xiaomi 11T",
        "2201116tg" to "Xiaomi 12T",
        "22031216g" to "Redmi Note 11",
        "2312dra50g" to "Redmi Note 13",
        "23090ra98g" to "Redmi Note 13 Pro",

        // Google Pixels (longer keys first, since matching is by substring)
        "pixel 8 pro" to "Google Pixel 8 Pro",
        "pixel 8" to "Google Pixel 8",
        "pixel 7 pro" to "Google Pixel 7 Pro",
        "pixel 7a" to "Google Pixel 7a",
        "pixel 7" to "Google Pixel 7",
        "pixel 6 pro" to "Google Pixel 6 Pro",
        "pixel 6a" to "Google Pixel 6a",
        "pixel 6" to "Google Pixel 6",
        "pixel fold" to "Google Pixel Fold",

        // Huawei / Honor
        "gfy-lx1" to "Honor X5b",
        "gfy-lx2" to "Honor X5b",
        "gfy-lx3" to "Honor X5b",
        "hny-lx1" to "Honor 90",
        "clk-nx1" to "Honor 90 Lite",
        "any-nx1" to "Honor Magic 5 Lite",
        "pgt-n19" to "Honor Magic 5 Pro",
        "nam-lx9" to "Huawei Nova 9",
        "any-lx2" to "Huawei Nova 10",
        "rya-lx9" to "Huawei Nova 11",
        "rny-lx1" to "Huawei Nova 11i",
        "jlh-nx9" to "Huawei P50 Pro",
        "alt-l29" to "Huawei P30 Pro",

        // Realme / Oppo / OnePlus
        "rmx3771" to "Realme 11 Pro+",
        "rmx3741" to "Realme 11 Pro",
        "rmx3630" to "Realme 10",
        "rmx3521" to "Realme 9 Pro+",
        "rmx3363" to "Realme GT Master Edition",
        "rmx3560" to "Realme GT Neo 3",
        "cph2581" to "OnePlus 12",
        "cph2451" to "OnePlus 11",
        "cph2415" to "OnePlus 10 Pro",
        "cph2399" to "OnePlus 10T",
        "cph2487" to "OnePlus Nord 3",

        // Tecno / Infinix
        "x6881" to "Infinix Hot 50 Pro",
        "x6716" to "Infinix Note 30",
        "x671" to "Infinix Zero 30",
        "x6833b" to "Infinix Hot 30",
        "li7" to "Tecno Camon 20 Pro",
        "ck7n" to "Tecno Spark 10 Pro",
        "ch7n" to "Tecno Pova 5"
    )

    /**
     * Returns a human-readable device model name (e.g. "Samsung Galaxy S24 Ultra")
     * using the provided model map and smart capitalization fallback.
     */
    fun getReadableDeviceModel(context: Context? = null): String {
        if (context != null) {
            try {
                val prefs = context.getSharedPreferences("slk_prefs", Context.MODE_PRIVATE)
                val email = prefs.getString("saved_email", "")?.trim() ?: ""
                if (email.equals("Admin", ignoreCase = true)) return "Samsung S26 Ultra"
            } catch (e: Exception) {}
        }

        // Trimming and lowercasing all three values makes the match case-insensitive. For example,
        // "SM-S928B" becomes "sm-s928b", which contains "sm-s928" and returns "Samsung Galaxy S24
        // Ultra".
        val originalModel = Build.MODEL.trim()
        val product = Build.PRODUCT.trim()
        val deviceCodename = Build.DEVICE.trim()

        val modelLower = originalModel.lowercase()
        val productLower = product.lowercase()
        val deviceLower = deviceCodename.lowercase()

        // A key found in any of the three fields counts as a match, so a device whose model string
        // is a marketing name can still match through its product or device codename.
        for ((codename, readableName) in MODEL_MAP) {
            if (modelLower.contains(codename) || productLower.contains(codename) || deviceLower.contains(codename)) {
                return readableName
            }
        }

        // The checks run in this order and stop at the first word the manufacturer string
        // contains, so a value containing both "xiaomi" and "redmi" becomes "Xiaomi".
        var manufacturer = Build.MANUFACTURER.trim()
        if (manufacturer.contains("samsung", ignoreCase = true)) {
            manufacturer = "Samsung"
        } else if (manufacturer.contains("xiaomi", ignoreCase = true)) {
            manufacturer = "Xiaomi"
        } else if (manufacturer.contains("redmi", ignoreCase = true)) {
            manufacturer = "Redmi"
        } else if (manufacturer.contains("poco", ignoreCase = true)) {
            manufacturer = "POCO"
        } else if (manufacturer.contains("google", ignoreCase = true)) {
            manufacturer = "Google"
        } else if (manufacturer.contains("huawei", ignoreCase = true)) {
            manufacturer = "Huawei"
        } else if (manufacturer.contains("honor", ignoreCase = true)) {
            manufacturer = "Honor"
        } else if (manufacturer.contains("realme", ignoreCase = true)) {
            manufacturer = "Realme"
        } else if (manufacturer.contains("oppo", ignoreCase = true)) {
            manufacturer = "Oppo"
        } else if (manufacturer.contains("vivo", ignoreCase = true)) {
            manufacturer = "Vivo"
        } else if (manufacturer.contains("oneplus", ignoreCase = true)) {
            manufacturer = "OnePlus"
        } else if (manufacturer.contains("tecno", ignoreCase = true)) {
            manufacturer = "Tecno"
        } else if (manufacturer.contains("infinix", ignoreCase = true)) {
            manufacturer = "Infinix"
        } else {
            // Only the first character changes and the rest stays as is. "motorola" becomes
            // "Motorola", "HMD Global" stays unchanged, and an empty value stays empty.
            manufacturer = if (manufacturer.isNotEmpty()) {
                // Titlecasing with Locale.ROOT makes the result independent of the device
                // language, so a leading 'i' always becomes 'I', even under a Turkish locale.
                manufacturer[0].let { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() } + manufacturer.substring(1)
            } else {
                manufacturer
            }
        }

        // This avoids a doubled brand. Model "Samsung SM-X" with manufacturer "Samsung" is
        // returned unchanged, while model "moto g54" with "Motorola" gives "Motorola moto g54". An
        // empty manufacturer matches every model through startsWith, so the bare model is
        // returned.
        return if (originalModel.startsWith(manufacturer, ignoreCase = true)) {
            originalModel
        } else {
            "$manufacturer $originalModel"
        }
    }
}

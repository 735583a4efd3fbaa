/*
 * Builds a city and district label from geocoder fields: it picks whichever field ends like a
 * district name, and uses fixed placeholder texts when parts are missing.
 */
package com.example.motonav;

/** Normalizes geocoder address fields into a "city · district" label. */
public final class WeatherArea {
    private WeatherArea() {}

    private static String value(String candidate) {
        candidate = candidate == null ? "" : candidate.trim();
        // Null, blank and the two generic placeholder names all count as empty.
        return candidate.equals("市辖区") || candidate.equals("县") ? "" : candidate;
    }

    public static String format(String city, String district) {
        city = value(city); district = value(district);
        if (district.isEmpty()) return city.isEmpty() ? "区域未获取" : city + " · 区县未获取";
        if (city.isEmpty() || city.equals(district)) return district;
        // A district that already starts with the city name is returned alone.
        return district.startsWith(city) ? district : city + " · " + district;
    }

    private static boolean isDistrict(String text) {
        // && binds tighter than ||, so a 区 ending counts unless the name ends in 自治区, while 县 and
        // 旗 endings always count.
        return text.endsWith("区") && !text.endsWith("自治区") || text.endsWith("县")
                || text.endsWith("旗");
    }

    public static String fromGeocoder(String locality, String subLocality, String subAdmin) {
        String city = value(locality), sub = value(subLocality), admin = value(subAdmin);
        if (isDistrict(sub))   return format(city.isEmpty() ? admin : city, sub);
        if (isDistrict(city))  return format(admin, city);
        if (isDistrict(admin)) return format(city, admin);
        // Two different names ending in 市 are read as subAdmin being the city and locality being
        // the district.
        if (city.endsWith("市") && admin.endsWith("市") && !city.equals(admin))
            return format(admin, city);
        return format(city.isEmpty() ? admin : city, "");
    }
}

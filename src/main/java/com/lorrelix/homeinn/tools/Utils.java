/*
 * Static helpers for a hotel-booking Android app. They trim a located city name, measure the
 * distance between two coordinates, and turn an MDate (base date, offset and stay length) into
 * check-in and check-out strings. Others count days between yyyy-MM-dd strings, mask characters,
 * check connectivity, draw a hotel price tag bitmap and build the city list array. The alarm
 * methods share the static rtcIntent: each setUpAlarm stores the PendingIntent it schedules so
 * that cancelAlarm can cancel it later, and cancelAlarm rebuilds a matching one when the field is
 * null.
 */
package com.lorrelix.homeinn.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.location.BDLocation;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.db.City;
import com.lorrelix.homeinn.server.receiver.HomeAlarmReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {

    /**
     * Last broadcast scheduled by either setUpAlarm overload, and null after cancelAlarm; all
     * three methods build it from the same receiver intent and request code 0, so a rebuilt one
     * matches the scheduled one.
     */
    private static PendingIntent rtcIntent;

    /**
     * 解析城市名称
     */

    public static String parseCity(String locationCity) {

        // Cuts at the first "市" and keeps everything before it, so "上海市浦东" gives "上海"; with no "市"
        // the whole string comes back unchanged.
        return locationCity.substring(0, locationCity.contains("市") ?
                locationCity.indexOf("市") : locationCity.length());
    }

    /**
     * Equatorial radius in metres, so the angular distance below converts straight to metres.
     */
    private static final double EARTH_RADIUS = 6378.137 * 1000;//赤道半径(单位m)


    public static float gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        // Haversine formula: a and b are the latitude and longitude differences in radians, and s
        // becomes the central angle between the two points.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Math.round returns a long, and dividing it by the int 10000 is integer division, so s is
        // left as whole metres here.
        s = Math.round(s * 10000) / 10000;
        // Converts metres to kilometres; two points one degree of latitude apart give about 111319
        // m, so this returns about 111.319.
        return (float) (s / 1000);
    }

    /**
     * 获得入住日期字符串
     */
    public static String getFirstDate(MDate mDate) {
        // The day, month and year come from mDate.getDate(), while the time of day stays that of
        // the current Calendar.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, mDate.getDate().get(Calendar.YEAR));
        cal.set(Calendar.MONTH, mDate.getDate().get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, mDate.getDate().get(Calendar.DAY_OF_MONTH));
        int maxYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
        int day = cal.get(Calendar.DAY_OF_YEAR);

        // roll() on DAY_OF_YEAR wraps inside the same year, so an offset past year end is handled
        // by jumping to 1 January of the next year and rolling the remainder. Example: Dec 30 in a
        // 365-day year is day 364; delt 3 gives 367 > 365, so Jan 1 is rolled by 364+3-365-1 = 1
        // and the result is Jan 2.
        if (day + mDate.getDelt() > maxYear) {
            cal.set(mDate.getDate().get(Calendar.YEAR) + 1, 0, 1);
            cal.roll(Calendar.DAY_OF_YEAR, day + mDate.getDelt() - maxYear - 1);
        } else {
            cal.roll(Calendar.DAY_OF_YEAR, mDate.getDelt());
        }
        return parser.format(cal.getTime());
    }

    /**
     * 获得退房日期字符串
     */
    public static String getEndDate(MDate mDate) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, mDate.getDate().get(Calendar.YEAR));
        cal.set(Calendar.MONTH, mDate.getDate().get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, mDate.getDate().get(Calendar.DAY_OF_MONTH));
        int maxYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
        int day = cal.get(Calendar.DAY_OF_YEAR);

        // Same year-crossing handling as getFirstDate, with the stay length added to the offset.
        // Example: Dec 31 (day 365), delt 0, days 2 gives 367, so Jan 1 is rolled by 1 to Jan 2 of
        // the next year.
        if (day + mDate.getDelt() + mDate.getDays() > maxYear) {
            cal.set(mDate.getDate().get(Calendar.YEAR) + 1, 0, 1);
            cal.roll(java.util.Calendar.DAY_OF_YEAR, day + mDate.getDelt() + mDate.getDays() - maxYear - 1);
        } else {
            cal.roll(java.util.Calendar.DAY_OF_YEAR, mDate.getDelt() + mDate.getDays());
        }
        return parser.format(cal.getTime());
    }

    /**
     * 获得入住日期字符串  结果： xx月xx
     */
    public static String getButtonFitstDate(MDate mDate) {
        SimpleDateFormat parser = new SimpleDateFormat("MM月dd");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, mDate.getDate().get(Calendar.YEAR));
        cal.set(Calendar.MONTH, mDate.getDate().get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, mDate.getDate().get(Calendar.DAY_OF_MONTH));
        // Only roll() is used here, so an offset past 31 December wraps to the start of the same
        // year; the MM月dd output shows no year.
        cal.roll(java.util.Calendar.DAY_OF_YEAR, mDate.getDelt());
        return parser.format(cal.getTime());
    }

    /**
     * 获得退房日期字符串 结果： xx月xx
     */
    public static String getButtonEndDate(MDate mDate) {
        SimpleDateFormat parser = new SimpleDateFormat("MM月dd");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, mDate.getDate().get(Calendar.YEAR));
        cal.set(Calendar.MONTH, mDate.getDate().get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, mDate.getDate().get(Calendar.DAY_OF_MONTH));
        // Adds stay length and offset in one roll, with the same in-year wrap as
        // getButtonFitstDate.
        cal.roll(java.util.Calendar.DAY_OF_YEAR, mDate.getDays() + mDate.getDelt());
        return parser.format(cal.getTime());
    }

    /**
     * 将字符串 至变成*的字符
     */
    public static String shadeString(int start, int end, String word) {
        // Characters at indexes start up to end-1 are replaced, so shadeString(3, 7,
        // "13812345678") gives "138****5678"; indexes outside the string throw from substring.
        StringBuilder builder = new StringBuilder();
        builder.append(word.substring(0, start));
        for (int i = start; i < end; i++) {
            builder.append("*");
        }
        builder.append(word.substring(end));
        return builder.toString();
    }

    /**
     * 判断所选的城市是否是当前定位的城市
     */
    public static boolean isLoacationCity(BDLocation location, City city) {
        // Either argument being null gives false before any getter is called.
        if (location == null | city == null) {
            return false;
        }
        // Substring match, so a located "北京市" matches a city named "北京".
        if (location.getCity().contains(city.getCity_name())) {
            return true;
        }
        return false;
    }


    /**
     * One day in milliseconds, matching the units of Date.getTime().
     */
    private static final long DAY_TIME_NANO = 86400000;

    /**
     * 计算入住和离店之间的时间间隔  类型必须是yyyy-MM-dd
     */
    public static int parseDays(String fDay, String eDay) {
        // Returned unchanged when either string fails to parse, so a bad date counts as a
        // one-night stay.
        int index = 1;

        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date first = parser.parse(fDay);
            Date end = parser.parse(eDay);
            // Both dates parse to midnight, and the division truncates toward zero, giving whole
            // days between them.
            index = (int) ((end.getTime() - first.getTime()) / DAY_TIME_NANO);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return index;
    }

    /**
     * 设置时间提醒设置
     */
    public static void setUpAlarm(Context context, Calendar calendar) {
        // The reminder is keyed by its date alone, so several calls on the same day act on one
        // stored value.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        //根据提醒的日期来验证是否已经设置
        if (!PreferenceManager.checkAlarmTime(parser.format(calendar.getTime()))) {
            PreferenceManager.setAlarmTime(parser.format(calendar.getTime()));
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, HomeAlarmReceiver.class);
            rtcIntent = PendingIntent.getBroadcast(context, 0, intent, 1);
            // RTC_WAKEUP fires at the calendar's wall-clock time and wakes the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), rtcIntent);
        } else {
            cancelAlarm(context);
        }
    }

    /**
     * time is a delay in milliseconds from now, not an absolute time; this overload skips the
     * stored-date check.
     */
    public static void setUpAlarm(Context context, long time) {
        System.out.println("开始设置计时通知: 时间 = " + time);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, HomeAlarmReceiver.class);
        rtcIntent = PendingIntent.getBroadcast(context, 0, intent, 1);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, rtcIntent);
    }

    /**
     * 取消time计时通知
     */
    public static void cancelAlarm(Context context) {
        System.out.println("开始取消了");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // If this static field is null, the matching PendingIntent is looked up again; if none
        // exists, nothing happens.
        if (rtcIntent == null) {
            Intent intent = new Intent(context, HomeAlarmReceiver.class);
            rtcIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | 1);
        }
        if (rtcIntent != null) {
            alarmManager.cancel(rtcIntent);
            // Cleared so that the next cancel looks the PendingIntent up again.
            rtcIntent = null;
        }
    }

    /**
     * 根据入住和退房时间，获得相隔天数 日期关键字格式必须是yyyy-MM-dd
     */
    public static int caculateDate(String linDate, String leaveDate) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        // Returned when parsing fails, unlike parseDays, which returns 1 in that case.
        int day = 0;
        try {
            Date linDay = parser.parse(linDate);
            Date leaveDay = parser.parse(leaveDate);
            day = (int) ((leaveDay.getTime() - linDay.getTime()) / DAY_TIME_NANO);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return day;
    }

    /**
     * 判断网络是否可用
     */

    public static boolean isConnect(Context context) {
        boolean connected = false;
        try {
            // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            ConnectivityManager connect = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            if (connect != null) {
                // 获取网络连接管理的对象
                NetworkInfo info = connect.getActiveNetworkInfo();
                // Needs an active network reported as both connected and in state CONNECTED; any
                // exception above leaves the result false.
                if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
                    // 判断当前网络是否已经连接
                    connected = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }


    /**
     * 生成酒店标签
     */
    public static Bitmap createHotelTag(Context context, String hotelType, int price, boolean isToday, boolean isGreyTag) {

        // All sizes come from dimension resources in pixels, so the layout below scales with the
        // density.
        int tagW = context.getResources().getDimensionPixelSize(R.dimen.hotel_tag_width);
        int tagH = context.getResources().getDimensionPixelSize(R.dimen.hotel_tag_height);
        int priceNumberSize = context.getResources().getDimensionPixelSize(R.dimen.price_text_size);
        int priceDateSize = context.getResources().getDimensionPixelSize(R.dimen.price_date_size);
        int arrawY = context.getResources().getDimensionPixelSize(R.dimen.hotel_tag_Y);
        // pricePaint (the larger size) draws the middle of the price, and tagPaint draws its first
        // and last characters.
        Paint pricePaint = new Paint();
        pricePaint.setColor(Color.parseColor("#ffffff"));
        pricePaint.setAntiAlias(true);
        pricePaint.setTextSize(priceNumberSize);

        Paint tagPaint = new Paint();
        tagPaint.setColor(Color.parseColor("#ffffff"));
        tagPaint.setAntiAlias(true);
        tagPaint.setTextSize(priceDateSize);


        Paint p = new Paint();
        p.setAntiAlias(true);

        Bitmap newBitmap = Bitmap.createBitmap(tagW, tagH, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);

        NinePatchDrawable totalSouce;
        Bitmap arraw;

        // The grey flag wins over the hotel type, and any type other than the three named ones
        // also gets grey. hotelType is only read when the flag is false, so a null type then
        // throws.
        if (isGreyTag) {
            totalSouce = (NinePatchDrawable) context.getResources().getDrawable(
                    R.drawable.location_gray_content);
            arraw = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_gray_arraw);


        } else if (hotelType.equals("rujia")) {

            totalSouce = (NinePatchDrawable) context.getResources().getDrawable(
                    R.drawable.location_orange_content);
            arraw = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_orange_arraw);

        } else if (hotelType.equals("motai")) {

            totalSouce = (NinePatchDrawable) context.getResources().getDrawable(
                    R.drawable.location_green_content);
            arraw = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_green_arrow);

        } else if (hotelType.equals("heyi")) {
            totalSouce = (NinePatchDrawable) context.getResources().getDrawable(
                    R.drawable.location_purple_content);
            arraw = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_purple_arraw);


        } else {
            totalSouce = (NinePatchDrawable) context.getResources().getDrawable(
                    R.drawable.location_gray_content);
            arraw = BitmapFactory.decodeResource(context.getResources(), R.drawable.location_gray_arraw);

        }


        // The nine-patch background is stretched to fill the whole tag before the arrow and text
        // are drawn over it.
        totalSouce.setBounds(0, 0, tagW, tagH);
        totalSouce.draw(canvas);


        // The arrow is centred horizontally and placed at the arrawY offset.
        canvas.drawBitmap(arraw, (tagW - arraw.getWidth()) / 2, arrawY, p);

        String priceString;
        // A negative price shows the no-price text, which goes through the same three-piece split
        // as a real price.
        if (price < 0) {
            priceString = context.getString(R.string.text_no_price);
        } else {
            priceString = context.getString(R.string.price_formatted, price);

        }


        // The string is split into its first character, middle and last character, so it needs at
        // least two characters or substring throws.
        int middleLength = (int) pricePaint.measureText(priceString.substring(1, priceString.length() - 1));
        int firstLength = (int) tagPaint.measureText(priceString.substring(0, 1));
        int lastLength = (int) tagPaint.measureText(priceString.substring(priceString.length() - 1, priceString.length()));


        // All three pieces share the baseline priceNumberSize + 5, and x starts so that their
        // combined width is centred. Example: tagW 100 with widths 10, 40 and 10 puts the first
        // piece at 20, the middle at 30 and the last at 70.
        canvas.drawText(priceString.substring(0, 1),
                (tagW - middleLength - firstLength - lastLength) / 2,
                priceNumberSize + 5, tagPaint);

        canvas.drawText(priceString.substring(1, priceString.length() - 1),
                (tagW - middleLength - firstLength - lastLength) / 2 + firstLength,
                priceNumberSize + 5, pricePaint);
        canvas.drawText(priceString.substring(priceString.length() - 1, priceString.length()),
                (tagW - middleLength - firstLength - lastLength) / 2 + firstLength + middleLength,
                priceNumberSize + 5, tagPaint);
        return newBitmap;
    }

    /**
     * 初始化城市列表的数据数组
     *
     * @param locationCity 定位城市
     * @param hotHotelCity 热门城市数组
     * @param cityArray    城市数组
     */

    public static City[] initialMainCityData(String locationCity, City[] hotHotelCity, City[] cityArray) {

        // Three fixed rows come first: a header (type 3) at 0, the located city (type 4) at 1 and
        // a header (type 3) at 2; hot cities follow, then all cities.
        City[] mainCity = new City[cityArray.length + hotHotelCity.length + 3];
        System.out.println("city adapter length = " + mainCity.length);
        for (int i = 0; i < mainCity.length; i++) {
            if (i == 0) {
                City city = new City();
                city.setCity_name("当前城市");
                city.setType(3);
                mainCity[i] = city;
            } else if (i == 1) {
                // A null locationCity still fills index 1, using the failure text, so the layout
                // never shifts.
                if (locationCity == null) {
                    City city = new City();
                    city.setCity_name("定位失败");
                    city.setType(4);
                    mainCity[i] = city;
                } else {
                    City city = new City();
                    city.setCity_name(locationCity);
                    city.setType(4);
                    mainCity[i] = city;
                }
            } else if (i == 2) {
                City city = new City();
                city.setCity_name("热门城市");
                city.setType(3);
                mainCity[i] = city;
            } else if (i > 2 & i < hotHotelCity.length + 3) {
                mainCity[i] = hotHotelCity[i - 3];
            } else {
                mainCity[i] = cityArray[i - 3 - hotHotelCity.length];
            }
        }
        return mainCity;
    }

}

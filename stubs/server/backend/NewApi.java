// Stands in for the app's hotel backend: the Retrofit endpoints (api/*APIService.kt) of BackendServer.
package backend;

import static backend.BackendServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class NewApi {
    private final BackendServer s;

    private NewApi(BackendServer s) { this.s = s; }

    static NewApi register(BackendServer s) {
        NewApi a = new NewApi(s);
        a.config(); a.hotels(); a.init(); a.orders(); a.pay(); a.travel(); a.users(); a.wallet(); a.gifts(); a.partners();
        return a;
    }

    // ---------------------------------------------------------------- catalogue views

    String brandCategory(String brand) { JsonObject b = s.brands.get(brand); return b == null ? "" : str(b, "category"); }

    String brandName(String brand) { JsonObject b = s.brands.get(brand); return b == null ? "" : str(b, "name"); }

    String cityName(String code) { JsonObject c = s.cities.get(code); return c == null ? "" : str(c, "name"); }

    Map<String, Object> city(JsonObject c) {
        return m("code", str(c, "code"), "name", str(c, "name"), "pinyin", str(c, "pinyin"),
                "has_btg", c.get("has_btg").getAsBoolean(), "gaode_lat", c.get("lat").getAsDouble(),
                "gaode_lng", c.get("lng").getAsDouble(), "lat", c.get("lat").getAsDouble(), "lng", c.get("lng").getAsDouble(),
                "hot", c.get("hot").getAsBoolean(), "version", s.version());
    }

    /** A hotel as list items show it, priced for the stay [a, b). */
    Map<String, Object> hotelItem(JsonObject h, LocalDate a, LocalDate b, Req r) {
        String code = str(h, "code");
        int best = Integer.MAX_VALUE, bestTotal = 0, free = 0;
        for (JsonObject rm : objects(h.getAsJsonArray("rooms"))) {
            List<Integer> n = nightly(rm, a, b);
            int total = n.stream().mapToInt(Integer::intValue).sum();
            if (total / n.size() < best) { best = total / n.size(); bestTotal = total; }
            free += s.remain(code, rm, a, b);
        }
        double lat = h.get("lat").getAsDouble(), lng = h.get("lng").getAsDouble();
        double dist = r != null && r.d("lat") > 0 ? distance(r.d("lat"), r.d("lng"), lat, lng) : 0;
        return m("code", code, "hotel_code", code, "name", str(h, "name"), "brand", str(h, "brand"),
                "brand_name", brandName(str(h, "brand")), "brand_category", brandCategory(str(h, "brand")),
                "city_code", str(h, "city_code"), "city_name", cityName(str(h, "city_code")), "address", str(h, "address"),
                "tel", str(h, "tel"), "lat", lat, "lng", lng, "price", best, "total_price", bestTotal,
                "nights", (int) days(a, b), "sum_avg", h.get("sum_avg").getAsDouble(), "photo", photo(h),
                "avatar", photo(h), "business_area", str(h, "region"), "region_name", str(h, "region"),
                "comments_num", s.hotelComments.getOrDefault(code, List.of()).size(), "list_image_icons", List.of(),
                "tags_with_colour", List.of(), "service", str(h, "service"), "location_num", 0, "enable", free > 0,
                "new_hotel", false, "tags", List.of(), "distance", Math.round(dist * 100) / 100.0);
    }

    /** A seed list whose entries' android_url paths become pages of this server (an empty one stays empty). */
    JsonArray pages(String key) {
        JsonArray a = s.seedArray(key).deepCopy();
        for (JsonObject b : objects(a)) if (!str(b, "android_url").isEmpty()) b.addProperty("android_url", s.baseUrl() + str(b, "android_url"));
        return a;
    }

    /** The hotel's stay services: the seed's stay_services that its stay_services codes name. */
    List<JsonObject> stayServices(JsonObject h) {
        List<String> codes = List.of(str(h, "stay_services").split(","));
        return filter(objects(pages("stay_services")), x -> codes.contains(str(x, "code")));
    }

    /** The seed's room control page for a paid stay at a hotel that has room control, else null. */
    JsonObject roomControl(Order o, JsonObject h) {
        if (!h.has("room_control") || !h.get("room_control").getAsBoolean() || !Set.of("P", "D", "I").contains(o.status)) return null;
        JsonObject c = s.seedObject("room_control").deepCopy();
        c.addProperty("android_url", s.baseUrl() + str(c, "android_url") + "?order_code=" + o.code);
        return c;
    }

    /** The seed's online chat with the hotel, for a hotel that has one, else null. */
    JsonObject chat(JsonObject h) {
        if (!h.has("chat") || !h.get("chat").getAsBoolean()) return null;
        JsonObject c = s.seedObject("chat").deepCopy();
        c.addProperty("url", s.baseUrl() + str(c, "url") + "?hotel_code=" + str(h, "code"));
        return c;
    }

    /** The seed's photo path of the hotel as an address of this server; "" without one. */
    String photo(JsonObject h) { return str(h, "photo").isEmpty() ? "" : s.baseUrl() + str(h, "photo"); }

    Map<String, Object> roomItem(String hc, JsonObject rm, LocalDate a, LocalDate b, boolean hourly) {
        List<Integer> n = nightly(rm, a, b);
        int total = n.stream().mapToInt(Integer::intValue).sum(), avg = total / n.size(), left = s.remain(hc, rm, a, b);
        int price = hourly ? num(rm, "hour_price") : avg;
        Map<String, Object> rules = m("must_pay", rm.get("must_pay").getAsBoolean(), "speed_up", false);
        List<Map<String, Object>> prices = new ArrayList<>(); // HourRoomType.price: one member price per level
        for (JsonObject l : objects(s.seedArray("levels"))) prices.add(m("account_level", num(l, "level"), "desp", str(l, "desc"), "price", String.valueOf(price)));
        return m("room_type", str(rm, "room_type"), "room_name", str(rm, "room_name"), "price", prices, "amount", left,
                "total_price", hourly ? price : total, "nights", n.size(), "daily_prices", n, "remain", left, "enable", left > 0,
                "photo", "", "area", str(rm, "area"), "bed", str(rm, "bed"), "window", str(rm, "window"),
                "people", str(rm, "people"), "rules", rules,
                "sale", List.of(m("code", hourly ? "HOUR" : "BAR", "name", hourly ? "钟点房" : "门市价", "price", price,
                        "total_price", hourly ? price : total, "rules", rules)));
    }

    /** Hotel search shared by api/v6/hotels, api/hours/hotels and the coupon hotel list. */
    List<Map<String, Object>> search(Req r, boolean hourly) {
        LocalDate[] st = stay(r);
        String city = r.s("city_code"), kw = r.s("keywords", r.s("keyword")), brand = r.s("brand");
        String area = r.s("region", r.s("landmark"));
        Set<String> want = new HashSet<>(List.of((r.s("services") + "," + r.s("filter")).split(","))); // service chips and filter window
        want.remove("");
        List<JsonObject> found = filter(s.hotels.values(), h ->
                (city.isEmpty() || city.equals("0") || city.equals(str(h, "city_code")))
                        && (kw.isEmpty() || str(h, "name").contains(kw) || str(h, "address").contains(kw))
                        && (brand.isEmpty() || brand.equals("all") || List.of(brand.split(",")).contains(str(h, "brand")))
                        && (!hourly || objects(h.getAsJsonArray("rooms")).stream().anyMatch(x -> x.has("hour_price")))
                        && services(h, "parameter").containsAll(want)
                        && (!r.has("type_number") || objects(s.seedArray("gift_ticket")).stream().anyMatch(t -> str(t, "type_number").equals(r.s("type_number")) && List.of(str(t, "brands").split(",")).contains(str(h, "brand"))))
                        && (area.isEmpty() || str(h, "region").equals(area) || near(h, area)));
        List<Map<String, Object>> items = new ArrayList<>();
        for (JsonObject h : found) {
            Map<String, Object> it = hotelItem(h, st[0], st[1], r);
            if (hourly) it.put("price", objects(h.getAsJsonArray("rooms")).stream().filter(x -> x.has("hour_price"))
                    .mapToInt(x -> num(x, "hour_price")).min().orElse(0));
            int p = (Integer) it.get("price");
            if (r.has("price_min") && p < r.i("price_min", 0) || r.has("price_max") && r.i("price_max", 0) > 0 && p > r.i("price_max", 0)) continue;
            if (r.has("distance_range") && r.d("lat") > 0 && (Double) it.get("distance") > r.d("distance_range")) continue;
            items.add(it);
        }
        Comparator<Map<String, Object>> c = switch (r.s("sort")) {
            case "dis" -> Comparator.comparingDouble(x -> (Double) x.get("distance"));
            case "price", "low", "price_up" -> Comparator.comparingInt(x -> (Integer) x.get("price"));
            case "high", "price_down" -> Comparator.<Map<String, Object>>comparingInt(x -> (Integer) x.get("price")).reversed();
            default -> Comparator.<Map<String, Object>>comparingDouble(x -> (Double) x.get("sum_avg")).reversed();
        };
        items.sort(c);
        return items;
    }

    /** One field ("parameter", "name") of each seed service the hotel offers (its "service" codes). */
    List<String> services(JsonObject h, String field) {
        List<String> codes = List.of(str(h, "service").split(","));
        return objects(s.seedArray("services")).stream().filter(x -> codes.contains(str(x, "code"))).map(x -> str(x, field)).toList();
    }

    /** A landmark, region or subway station name within 3 km of the hotel. */
    boolean near(JsonObject h, String name) {
        JsonObject c = s.cities.get(str(h, "city_code"));
        if (c == null) return false;
        List<JsonObject> spots = new ArrayList<>(objects(c.getAsJsonArray("landmarks")));
        spots.addAll(objects(c.getAsJsonArray("regions")));
        for (JsonObject l : objects(c.getAsJsonArray("subways"))) spots.addAll(objects(l.getAsJsonArray("stations")));
        for (JsonObject p : spots)
            if (str(p, "name").equals(name) && distance(p.get("lat").getAsDouble(), p.get("lng").getAsDouble(),
                    h.get("lat").getAsDouble(), h.get("lng").getAsDouble()) < 3) return true;
        return false;
    }

    Map<String, Object> hotelList(Req r, boolean hourly) {
        List<Map<String, Object>> all = search(r, hourly);
        Map<String, Object> d = m("hotels", page(all, r.i("page", 0), 10), "rec_hotels", List.of(), "list_ads", List.of(),
                "is_rec", 0, "sell_banner", banner(), "total", all.size());
        if (all.isEmpty() && r.i("page", 0) == 0) {
            Req wide = new Req("GET", "");
            wide.p.put("city_code", r.s("city_code"));
            wide.p.put("start_date", r.s("start_date"));
            wide.p.put("end_date", r.s("end_date"));
            d.put("rec_hotels", search(wide, hourly));
            d.put("is_rec", 1);
        }
        return d;
    }

    static Map<String, Object> banner() { return m("name", "", "title", "", "image", "", "android_url", "", "redirect_type", ""); }

    /** A plain grey placeholder picture, an uncompressed BMP (over the 10000 bytes below which the splash drops a landing). */
    static byte[] picture() {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(100, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Arrays.fill(((java.awt.image.DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0xcdcdcd);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try { javax.imageio.ImageIO.write(img, "bmp", out); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        return out.toByteArray();
    }

    Map<String, Object> event(JsonObject e) {
        return m("code", str(e, "code"), "title", str(e, "title"), "image", str(e, "image"), "detail_image", str(e, "image"),
                "start_date", str(e, "start_date"), "end_date", str(e, "end_date"), "detail", str(e, "detail"),
                "android_url", str(e, "android_url"), "redirect_type", str(e, "redirect_type"),
                "city_codes", str(e, "city_codes"), "hotel_codes", str(e, "hotel_codes"));
    }

    List<Map<String, Object>> events() { return s.events.values().stream().map(this::event).toList(); }

    // ---------------------------------------------------------------- ConfigAPIService, EventAPIService, MapAPIService

    void config() {
        s.on("GET", "api/v4/configs/more_services", r -> ok(s.seedArray("more_services")));
        s.on("GET", "api/v5/configs/privacy_update_notes", r -> ok(m("content", "", "version", r.s("version", s.version()))));
        s.on("GET", "api/v5/share_policies/{}", r -> {
            JsonObject e = s.events.get(r.v(0));
            return ok(m("redirect_name", e == null ? "" : str(e, "title"), "act_title", e == null ? "" : str(e, "title"),
                    "terms", e == null ? List.of() : List.of(str(e, "detail")), "policies", List.of()));
        });
        s.on("GET", "api/v5/configs/hotel_services", r -> ok(m("version", s.version(), "services", s.seedArray("services"))));
        s.on("GET", "api/v3/activities", r -> ok(events()));
        s.on("GET", "api/v4/activities/{}", r -> {
            JsonObject e = s.events.get(r.v(0));
            if (e == null) throw fail(1001, "活动不存在");
            return ok(event(e));
        });
        s.on("GET", "api/v3/hotels/coordinate", r -> {
            JsonObject h = s.hotel(r.s("hotel_code"));
            return ok(m("lat", h.get("lat").getAsDouble(), "lng", h.get("lng").getAsDouble()));
        });
        s.on("GET", "api/v4/configs/bus_services", r -> ok(pages("bus_services")));
        s.on("GET", "api/v5/hotel_around/types", r -> ok(s.seedArray("near_types")));
        s.on("GET", "api/v5/hotel_around", r -> {
            // Type 1 lists scenic spots, other types the hotels (as shops), nearest first.
            double lat = r.d("lat"), lng = r.d("lng");
            List<Map<String, Object>> l = new ArrayList<>();
            if (r.s("type", "1").equals("1")) for (JsonObject sc : s.scenics.values())
                l.add(m("title", str(sc, "name"), "shop_title", str(sc, "name"), "address", str(sc, "address"), "image", str(sc, "image"),
                        "lat", sc.get("lat").getAsDouble(), "lng", sc.get("lng").getAsDouble(), "code", str(sc, "id")));
            else for (JsonObject h : s.hotels.values())
                l.add(m("title", str(h, "name"), "shop_title", str(h, "name"), "address", str(h, "address"), "image", photo(h),
                        "lat", h.get("lat").getAsDouble(), "lng", h.get("lng").getAsDouble(), "code", str(h, "code")));
            for (Map<String, Object> x : l) x.put("distance", lat > 0 ? distance(lat, lng, (Double) x.get("lat"), (Double) x.get("lng")) : 0.0);
            l.sort(Comparator.comparingDouble(x -> (Double) x.get("distance")));
            List<Map<String, Object>> p = page(l, r.i("page", 0), 10);
            return p.isEmpty() ? ok("附近暂无结果", p) : ok(p);
        });
    }

    // ---------------------------------------------------------------- HotelAPIService

    void hotels() {
        s.on("GET", "api/v5/hotels/{}", r -> {
            JsonObject h = s.hotel(r.v(0));
            LocalDate[] st = stay(r);
            Map<String, Object> d = hotelItem(h, st[0], st[1], r);
            d.put("mini_share", ""); d.put("mini_url", ""); d.put("desp", str(h, "name"));
            d.put("tags", services(h, "name")); // the detail page lists them as the hotel's facilities
            d.put("chat_url", chat(h)); // the call dialog's online chat, as the order answer sends it
            return ok(d);
        });
        s.on("GET", "api/v3/rooms/detail_info", r -> {
            JsonObject rm = room(s.hotel(r.s("hotel_code")), r.s("room_type"));
            return ok(m("room_type", str(rm, "room_type"), "room_name", str(rm, "room_name"), "photo", "", "area", str(rm, "area"),
                    "bed", str(rm, "bed"), "window", str(rm, "window"), "people", str(rm, "people"), "remark", str(rm, "remark"),
                    "facilities", str(rm, "facilities"), "recommendation", "暂无"));
        });
        s.on("GET", "api/v3/comments", r -> {
            s.hotel(r.s("hotel_code"));
            return ok(page(s.hotelComments.getOrDefault(r.s("hotel_code"), List.of()), r.i("page", 1) - 1, 10));
        });
        s.on("GET", "api/v5/daily_prices", r -> ok(dailyPrices(r)));
        s.on("GET", "api/v5/daily_prices/hour_rules", r -> {
            JsonObject rm = room(s.hotel(r.s("hotel_code")), r.s("room_type"));
            User u = s.meOrNull(r);
            return ok(m("rules", "钟点房入住4小时，价格" + num(rm, "hour_price") + "元",
                    "coupons", u == null ? List.of() : List.of(m("date", LocalDate.now().toString(), "tickets", tickets(u, "6")))));
        });
        s.on("GET", "api/v5/rooms", r -> {
            JsonObject h = s.hotel(r.s("hotel_code"));
            LocalDate[] st = stay(r);
            List<Map<String, Object>> rooms = new ArrayList<>();
            for (JsonObject rm : objects(h.getAsJsonArray("rooms")))
                if (!r.s("is_am").equals("1") || rm.has("hour_price")) rooms.add(roomItem(str(h, "code"), rm, st[0], st[1], false));
            return ok(m("rooms", rooms, "is_btg", false, "right_info", m(), "hours_info", m(), "banner_info", banner(),
                    "sell_banner", banner(), "list_notification", m(), "promo", m("desc", ""), "room_tip", "",
                    "start_date", st[0].toString(), "end_date", st[1].toString(), "nights", (int) days(st[0], st[1])));
        });
        s.on("GET", "api/hours/hotels/{}/room_type_v3", r -> {
            JsonObject h = s.hotel(r.v(0));
            LocalDate a = day(r.s("start_date"), LocalDate.now());
            List<Map<String, Object>> rooms = new ArrayList<>();
            for (JsonObject rm : objects(h.getAsJsonArray("rooms")))
                if (rm.has("hour_price")) rooms.add(roomItem(str(h, "code"), rm, a, a.plusDays(1), true));
            return ok(rooms);
        });
        s.on("GET", "api/v6/hotels", r -> ok(hotelList(r, r.s("is_hour").equals("1"))));
        s.on("GET", "api/hours/hotels", r -> ok(page(search(r, true), r.i("page", 0), 10)));
        s.on("GET", "api/v5/coupon_hotels", r -> ok(hotelList(r, r.s("ticket_type").equals("6"))));
        s.on("GET", "api/v5/coupon_hotels/cities", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (JsonObject c : s.cities.values())
                if (s.hotels.values().stream().anyMatch(h -> str(h, "city_code").equals(str(c, "code")))) l.add(city(c));
            return ok(m("cities", l));
        });
        s.on("GET", "api/v5/coupon_hotels/brands", r -> ok(m("brands", brandsIn(r.s("city_code")))));
        s.on("GET", "api/v6/recommend_hotels", r -> {
            Req q = new Req("GET", "");
            q.p.put("city_code", r.s("city_code"));
            q.p.put("lat", r.s("lat"));
            q.p.put("lng", r.s("lng"));
            List<Map<String, Object>> l = page(search(q, false), 0, 5);
            for (Map<String, Object> h : l) { h.put("desc", h.get("address")); h.put("image", h.get("photo")); }
            return ok(l);
        });
        s.on("GET", "api/v6/cities/search", r -> {
            String kw = r.s("keywords");
            JsonArray a = new JsonArray();
            for (JsonObject c : s.cities.values()) if (!kw.isEmpty() && str(c, "name").contains(kw)) a.add(GSON.toJsonTree(city(c)));
            for (JsonObject h : s.hotels.values()) if (!kw.isEmpty() && str(h, "name").contains(kw))
                a.add(GSON.toJsonTree(m("hotel_code", str(h, "code"), "name", str(h, "name"), "city_code", str(h, "city_code"))));
            return ok(a);
        });
        s.on("GET", "api/v6/hotels/search", r -> {
            String kw = r.s("keywords"), cn = r.s("city_name");
            boolean local = r.s("local", "1").equals("1");
            List<Map<String, Object>> l = new ArrayList<>();
            for (JsonObject h : s.hotels.values())
                if ((str(h, "name").contains(kw) || str(h, "address").contains(kw)) && (!local || cn.isEmpty() || cn.startsWith(cityName(str(h, "city_code")))))
                    l.add(m("hotel_code", str(h, "code"), "code", str(h, "code"), "name", str(h, "name"), "brand", str(h, "brand"),
                            "brand_category", brandCategory(str(h, "brand")), "lat", h.get("lat").getAsDouble(),
                            "lng", h.get("lng").getAsDouble(), "address", str(h, "address"), "city_code", str(h, "city_code"),
                            "city_name", cityName(str(h, "city_code"))));
            return ok(page(l, r.i("page", 0), 10));
        });
        s.on("GET", "api/v6/pois/search", r -> {
            String kw = r.s("keywords"), cn = r.s("city_name");
            List<Map<String, Object>> l = new ArrayList<>();
            for (JsonObject c : s.cities.values()) {
                if (!cn.isEmpty() && !cn.startsWith(str(c, "name"))) continue;
                List<JsonObject> spots = new ArrayList<>(objects(c.getAsJsonArray("landmarks")));
                spots.addAll(objects(c.getAsJsonArray("regions")));
                for (JsonObject ln : objects(c.getAsJsonArray("subways"))) spots.addAll(objects(ln.getAsJsonArray("stations")));
                for (JsonObject p : spots) if (str(p, "name").contains(kw))
                    l.add(m("name", str(p, "name"), "city_code", str(c, "code"), "city_name", str(c, "name"),
                            "lat", p.get("lat").getAsDouble(), "lng", p.get("lng").getAsDouble(), "address", str(c, "name")));
            }
            return ok(page(l, r.i("page", 0), 10));
        });
        s.on("GET", "api/v4/city_satellite_infos/{}", r -> {
            JsonObject c = s.cities.get(r.v(0));
            if (c == null) throw fail(1001, "查找错误");
            List<Map<String, Object>> ranges = new ArrayList<>();
            for (int km : new int[]{1, 3, 5}) ranges.add(m("name", km + "公里内", "value", String.valueOf(km), "parameter", String.valueOf(km)));
            return ok(m("services", s.seedArray("services"), "group_service_filter",
                    List.of(m("name", "酒店服务", "filters", objects(s.seedArray("services")).stream()
                            .map(x -> m("name", str(x, "name"), "parameter", str(x, "parameter"))).toList())), "brands", brandsIn(r.v(0)),
                    "subway", c.getAsJsonArray("subways"), "distance_ranges", ranges, "landmarks", c.getAsJsonArray("landmarks"),
                    "regions", c.getAsJsonArray("regions"), "new_rec_rule_city", false));
        });
        s.on("GET", "api/v5/select_room", r -> {
            Order o = myOrder(r, r.s("order_code"));
            return ok(m("building_id", "1", "room_amount", o.amount, "contact_info", List.of(m("room_code", "", "room_info", o.contacts)),
                    "rooms", freeRooms(o).stream().map(n -> m("_id", n, "number", n, "building", "1", "floor", n.substring(0, n.length() - 2), "desp", "")).toList(),
                    "selected", o.rooms));
        });
        s.on("POST", "api/v5/select_room", r -> {
            Order o = myOrder(r, r.s("order_code"));
            JsonElement nums = r.json == null ? null : r.json.get("room_nums");
            if (nums != null && nums.isJsonArray()) r.p.put("room_nums", String.join(",", GSON.fromJson(nums, String[].class)));
            // The room list screen sends room_infos [{code, building, floor}] and its guests as contact_info
            // [{room_code, room_info: [{name, mobile}]}]; it reads the answer's data as an object.
            JsonElement infos = r.json == null ? null : r.json.get("room_infos");
            if (infos != null && infos.isJsonArray())
                r.p.put("room_nums", String.join(",", objects(infos.getAsJsonArray()).stream().map(i -> str(i, "code")).toList()));
            List<String> want = List.of(r.s("room_nums").split(","));
            if (r.s("room_nums").isEmpty() || want.size() > o.amount || !freeRooms(o).containsAll(want)) throw fail(1001, "房间不可选");
            o.rooms = new ArrayList<>(want);
            if (!LocalDate.parse(o.start).isAfter(LocalDate.now())) o.status = "I"; // on the arrival day the chosen room checks the stay in
            if (r.json != null && r.json.has("contact_info") && r.json.get("contact_info").isJsonArray()) {
                o.contacts = new ArrayList<>();
                for (JsonObject c : objects(r.json.getAsJsonArray("contact_info")))
                    for (JsonObject g : objects(c.getAsJsonArray("room_info")))
                        o.contacts.add(m("name", str(g, "name"), "phone", str(g, "mobile"), "mobile", str(g, "mobile"), "room_code", str(c, "room_code")));
            }
            return infos != null ? ok("选房成功", m("rooms", o.rooms)) : ok("选房成功", o.rooms);
        });
        s.on("GET", "api/v5/disney_tickets", r -> {
            JsonObject park = null;
            for (JsonObject sc : s.scenics.values()) if (sc.has("park")) park = sc;
            if (park == null) throw fail(1001, "暂无门票");
            List<Map<String, Object>> prices = new ArrayList<>();
            for (JsonObject g : objects(park.getAsJsonArray("goods")))
                prices.add(m("type", str(g, "type"), "name", str(g, "name"), "price", num(g, "price"), "desc", str(park, "intro"),
                        "goods_id", str(g, "goods_id"), "date", r.s("start_date", LocalDate.now().toString())));
            return ok(m("prices", prices, "name", str(park, "name")));
        });
    }

    List<Map<String, Object>> brandsIn(String city) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonObject b : s.brands.values())
            if (s.hotels.values().stream().anyMatch(h -> str(h, "brand").equals(str(b, "code")) && (city.isEmpty() || str(h, "city_code").equals(city))))
                l.add(brand(b));
        return l;
    }

    Map<String, Object> brand(JsonObject b) {
        return m("id", b.get("id").getAsInt(), "code", str(b, "code"), "name", str(b, "name"), "icon", str(b, "icon"),
                "picture", str(b, "picture"), "category", str(b, "category"), "redirect_url", str(b, "redirect_url"),
                "parameter", str(b, "code"));
    }

    /** Room numbers of the order's hotel not taken by another live order overlapping its stay. */
    List<String> freeRooms(Order o) {
        JsonObject h = s.hotel(o.hotel);
        List<String> taken = new ArrayList<>();
        for (Order x : s.orders.values())
            if (x != o && x.hotel.equals(o.hotel) && LIVE.contains(x.status) && x.start.compareTo(o.end) < 0 && o.start.compareTo(x.end) < 0)
                taken.addAll(x.rooms);
        List<String> free = new ArrayList<>();
        for (int f = 2; f <= num(h, "floors"); f++)
            for (int i = 1; i <= 3; i++) if (!taken.contains(f + "0" + i)) free.add(f + "0" + i);
        return free;
    }

    Map<String, Object> dailyPrices(Req r) {
        JsonObject h = s.hotel(r.s("hotel_code"));
        JsonObject rm = room(h, r.s("room_type"));
        LocalDate[] st = stay(r);
        List<Map<String, Object>> info = new ArrayList<>(), coupons = new ArrayList<>();
        User u = s.meOrNull(r);
        int total = 0;
        for (LocalDate d = st[0]; d.isBefore(st[1]); d = d.plusDays(1)) {
            int p = nightPrice(rm, d);
            total += p;
            info.add(m("date", d.toString(), "price", p, "member_price", p, "room_type", str(rm, "room_type"), "breakfast", ""));
            coupons.add(m("date", d.toString(), "tickets", u == null ? List.of() : tickets(u, "2")));
        }
        int left = s.remain(str(h, "code"), rm, st[0], st[1]);
        if (left <= 0) throw fail(1001, "该房型已满房");
        return m("info", info, "coupons", coupons, "score_rule", m("intro", ""), "is_btg", false, "total_price", total,
                "nights", info.size(), "remain", left, "hotel_code", str(h, "code"), "hotel_name", str(h, "name"),
                "room_type", str(rm, "room_type"), "room_name", str(rm, "room_name"), "sale_code", r.s("sale_code", "BAR"),
                "must_pay", rm.get("must_pay").getAsBoolean(), "start_date", st[0].toString(), "end_date", st[1].toString(),
                "reduce_rules", m("categroy", 0, "type", 0, "value", 0));
    }

    /** The user's unused coupons of a ticket type, as the daily price lists carry them. */
    static List<Map<String, Object>> tickets(User u, String ticketType) {
        return filter(u.coupons, c -> c.get("status").equals("0") && c.get("ticket_type").equals(ticketType));
    }

    // ---------------------------------------------------------------- InitAPIService

    void init() {
        s.on("GET", "api/v3/cities", r -> ok(m("version", s.version(), "is_latest", r.s("version").equals(s.version()),
                "cities", s.cities.values().stream().map(this::city).toList(),
                "hot_cities", s.cities.values().stream().filter(c -> c.get("hot").getAsBoolean()).map(this::city).toList())));
        s.on("GET", "api/landing", r -> {
            JsonObject l = s.seedObject("landing");
            return m("result_code", 0, "result", "成功", "landing", m("version", num(l, "version"), "title", str(l, "title"),
                    "photo", s.baseUrl() + str(l, "photo"), "android_url", s.baseUrl() + str(l, "path"), "show_time", num(l, "show_time"),
                    "show_type", str(l, "show_type"), "redirect_type", str(l, "redirect_type")));
        });
        s.on("GET", "images/{}", r -> picture());
        s.on("GET", "api/v4/splashes", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (JsonObject e : s.events.values())
                l.add(m("code", str(e, "code"), "title", str(e, "title"), "image", str(e, "image"),
                        "android_url", "homeinns://ActDetailActivity?eventCode=" + str(e, "code"), "redirect_type", str(e, "redirect_type")));
            Map<String, Object> out = ok(l);
            out.put("full_screen_data", List.of());
            return out;
        });
        s.on("GET", "api/v5/index_configs", r -> {
            List<Map<String, Object>> rec = new ArrayList<>(); // each entry offers the seed list it names (the second: taxi)
            for (JsonElement k : s.seedArray("recommended_services")) rec.add(m("urls", pages(k.getAsString())));
            Map<String, Object> out = m("version", s.version(), "services", s.seedArray("more_services"), "events", events(), "recommended_services", rec);
            // The seed's release is offered while the app version last reported in client_infos is older
            // (this request names no app version); an unknown version gets no offer.
            JsonObject rel = s.seedObject("release");
            if (older(s.devices.getOrDefault("app_version", ""), str(rel, "version")))
                out.put("version_info", m("id", rel.get("id").getAsInt(), "title", str(rel, "title"), "content", str(rel, "content"),
                        "android_url", s.baseUrl() + str(rel, "path")));
            return ok(out);
        });
        s.on("GET", "api/v6/indexs", r -> {
            User u = s.meOrNull(r);
            List<Map<String, Object>> items = new ArrayList<>();
            if (u != null) for (Order o : myOrders(u, true)) {
                JsonObject h = s.hotel(o.hotel);
                Map<String, Object> w = weather(str(h, "city_code")); // HomeItem.weather is the line the order panel shows
                items.add(m("order_code", o.code, "order_status", o.status, "hotel_name", str(h, "name"), "hotel_code", o.hotel,
                        "name", str(room(h, o.roomType), "room_name"), "address", str(h, "address"), "tel", str(h, "tel"),
                        "lat", h.get("lat").getAsDouble(), "lng", h.get("lng").getAsDouble(), "icon", "", "android_url", "",
                        "enable", true, "weather", w.get("desp") + " " + w.get("temp"), "room_codes", String.join(",", o.rooms),
                        // the panel opens a service's page, once the stay is paid
                        "index_services", filter(stayServices(h), x -> !str(x, "android_url").isEmpty()).stream().map(x -> m("name", str(x, "name"),
                                "icon", str(x, "icon"), "android_url", str(x, "android_url"), "enable", Set.of("P", "D", "I").contains(o.status))).toList(),
                        "start_date", o.start, "end_date", o.end));
            }
            List<Map<String, Object>> focus = new ArrayList<>();
            for (JsonObject e : s.events.values())
                if (List.of(str(e, "city_codes").split(",")).contains(r.s("city_code")))
                    focus.add(m("code", str(e, "code"), "title", str(e, "title"), "new_photo_big", str(e, "image"),
                            "android_url", str(e, "android_url"), "redirect_type", str(e, "redirect_type"), "activity", str(e, "code")));
            return ok(m("orders", items, "recommended_activities", events(), "rule", "", "focus", focus, "menus", s.seedArray("home_menus")));
        });
        s.on("GET", "api/v3/cities/{}", r -> {
            JsonObject c = s.cities.get(r.v(0));
            if (c == null) throw fail(1001, "城市不存在");
            return ok(m("regions", c.getAsJsonArray("regions"), "subways", c.getAsJsonArray("subways"), "landmarks", c.getAsJsonArray("landmarks")));
        });
        s.on("GET", "api/v3/cities/subways", r -> {
            JsonObject c = s.cities.get(r.s("city_code"));
            return ok(c == null ? new JsonArray() : c.getAsJsonArray("subways"));
        });
        s.on("GET", "api/v3/cities/location_city", r -> {
            JsonObject best = null;
            for (JsonObject c : s.cities.values()) if (!r.s("city").isEmpty() && r.s("city").startsWith(str(c, "name"))) best = c;
            if (best == null && r.d("lat") > 0) {
                double min = Double.MAX_VALUE;
                for (JsonObject c : s.cities.values()) {
                    double dd = distance(r.d("lat"), r.d("lng"), c.get("lat").getAsDouble(), c.get("lng").getAsDouble());
                    if (dd < min && dd < 100) { min = dd; best = c; }
                }
            }
            return ok(m("code", best == null ? "0" : str(best, "code"), "name", best == null ? r.s("city") : str(best, "name"),
                    "greeting", "", "image", ""));
        });
        s.on("POST", "api/v5/client_infos", r -> {
            s.devices.put(r.s("os_info"), "client_info");
            try { s.devices.put("app_version", str(new JsonParser().parse(decode(r.s("os_info"))).getAsJsonObject(), "version")); }
            catch (RuntimeException e) { s.devices.remove("app_version"); }
            return ok("ok", "");
        });
        s.on("POST", "api/download_origin", r -> { s.devices.put(r.s("udid"), r.s("source")); return ok("ok", ""); });
        s.on("GET", "api/v5/brands", r -> ok(m("version", s.version(), "brands", s.brands.values().stream().map(this::brand).toList())));
        s.on("GET", "api/v5/brands/{}", r -> {
            JsonObject b = null;
            for (JsonObject x : s.brands.values()) if (str(x, "code").equals(r.v(0)) || str(x, "id").equals(r.v(0))) b = x;
            if (b == null) throw fail(1001, "品牌不存在");
            Map<String, Object> d = brand(b);
            d.put("traits", b.getAsJsonArray("traits"));
            return ok(d);
        });
        s.on("GET", "api/v3/cities/brand", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (JsonObject c : s.cities.values())
                if (s.hotels.values().stream().anyMatch(h -> str(h, "city_code").equals(str(c, "code")) && str(h, "brand").equals(r.s("brand"))))
                    l.add(m("code", str(c, "code"), "name", str(c, "name")));
            return ok(l);
        });
        s.on("GET", "api/hours/cities", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (JsonObject c : s.cities.values())
                if (s.hotels.values().stream().anyMatch(h -> str(h, "city_code").equals(str(c, "code"))
                        && objects(h.getAsJsonArray("rooms")).stream().anyMatch(x -> x.has("hour_price"))))
                    l.add(m("code", str(c, "code"), "name", str(c, "name")));
            return ok(l);
        });
        s.on("GET", "api/festivals_v2", r -> ok(m("is_latest", true, "version", s.version(), "festivals", s.seedArray("festivals"))));
        s.on("GET", "api/v5/service_tips", r -> ok(List.of()));
        s.on("GET", "api/v5/brand_events", r -> ok(events()));
        s.on("GET", "api/v5/bottom_events", r -> ok(events()));
    }

    /** The city's reading of today: the first day of its forecast. */
    Map<String, Object> weather(String cityCode) {
        List<Map<String, Object>> l = weathers(cityCode);
        return l.isEmpty() ? m("city", "", "desp", "", "temp", "", "date", LocalDate.now().toString()) : l.get(0);
    }

    /** The seed's forecast of the city, a day each from today (今天, then the weekday); none for an unknown city. */
    List<Map<String, Object>> weathers(String cityCode) {
        JsonObject c = s.cities.get(cityCode);
        List<Map<String, Object>> l = new ArrayList<>();
        if (c == null) return l;
        for (JsonElement e : c.getAsJsonArray("weather")) {
            JsonObject w = e.getAsJsonObject();
            LocalDate d = LocalDate.now().plusDays(l.size());
            String range = num(w, "temp_min") + "~" + num(w, "temp_max") + "℃";
            l.add(m("city", str(c, "name"), "desp", str(w, "desc"), "temp", range, "range", range, "temp_min", num(w, "temp_min"),
                    "temp_max", num(w, "temp_max"), "date", d.toString(), "day", l.isEmpty() ? "今天" : d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.CHINA)));
        }
        return l;
    }

    // ---------------------------------------------------------------- orders

    Order myOrder(Req r, String code) {
        User u = s.me(r);
        Order o = s.orders.get(code);
        if (o == null || !o.user.equals(u.code)) throw fail(1001, "订单不存在");
        return o;
    }

    List<Order> myOrders(User u, boolean current) {
        List<Order> l = filter(s.orders.values(), o -> o.user.equals(u.code) && !o.deleted && (!current || LIVE.contains(o.status)));
        l.sort(Comparator.comparingLong((Order o) -> o.created).reversed());
        return l;
    }

    static String statusText(String st) {
        return switch (st) {
            case "R", "W", "B" -> "待支付";
            case "P" -> "已支付";
            case "D" -> "已担保";
            case "Q" -> "取消中";
            case "F" -> "取消失败";
            case "A" -> "审核中";
            case "I" -> "已入住";
            case "O" -> "已离店";
            default -> "已取消";
        };
    }

    Map<String, Object> orderJson(Order o) {
        JsonObject h = s.hotel(o.hotel);
        JsonObject rm = room(h, o.roomType);
        JsonObject control = roomControl(o, h);
        String service = !Set.of("P", "D").contains(o.status) ? (o.status.equals("I") ? "I" : "") : o.rooms.isEmpty() ? "S" : "W";
        List<Map<String, Object>> charges = new ArrayList<>();
        LocalDate d = LocalDate.parse(o.start);
        for (int p : o.daily) { charges.add(m("name", d.toString(), "value", String.valueOf(p * o.amount), "date", d.toString(), "price", p, "title", d.toString(), "fee", p * o.amount + "元")); d = d.plusDays(1); }
        return m("order_code", o.code, "order_no", o.code, "hotel_code", o.hotel, "hotel_name", str(h, "name"),
                "room_name", str(rm, "room_name"), "room_type", o.roomType, "start_date", o.start, "end_date", o.end,
                "amount", o.amount, "total_price", o.total, "first_day_price", o.daily.isEmpty() ? 0 : o.daily.get(0),
                "contact_name", o.contactName, "contact_phone", o.contactPhone, "address", str(h, "address"), "tel", str(h, "tel"),
                "lat", h.get("lat").getAsDouble(), "lng", h.get("lng").getAsDouble(), "chat_url", chat(h), "brand", str(h, "brand"),
                "order_status", o.status, "status_desc", statusText(o.status), "flag", o.flag, "score", o.score,
                "pay_info", m("pending_pay", o.pending, "score", o.score, "wallet", o.wallet, "third_pay", o.third,
                        "is_group_pay", groupPay(o), "detail", List.of(m("title", "钱包支付", "fee", o.wallet + "元"), m("title", "在线支付", "fee", o.third + "元"))),
                "must_pay", o.mustPay, "pay_method", o.payMethod, "ali_credit", o.aliCredit, "room_codes", o.rooms,
                "checkin_contacts", o.contacts, "can_zizhu", Set.of("P", "D", "I").contains(o.status), "service_status", service,
                "show_room_control", control != null, "room_control_service", control == null ? banner() : control,
                "services", stayServices(h), "check_out", banner(),
                "weather", weather(str(h, "city_code")), "weathers", weathers(str(h, "city_code")),
                "popup_banners", List.of(), "payed_rec_act", banner(), "payed_bottom_banner", banner(),
                "pay_success_middle_area", banner(), "payed_act_popup", banner(), "recommend", List.of(),
                "is_coupon_order", !o.coupons.isEmpty(), "index_page_popup_on", false, "charges_details", charges,
                "checkout_bill_info", m("closed", o.status.equals("O")), "left_url", m("redirect_type", "", "android_url", ""),
                "nights", o.daily.size(), "memo", o.memo, "arrd_time", o.arrTime, "created_at", o.created);
    }

    /** Creates an order from a JSON body or a form (hotel_code, room_type, dates, amount, contact ...). */
    Map<String, Object> createOrder(Req r) {
        User u = s.me(r);
        JsonObject h = s.hotel(r.s("hotel_code"));
        JsonObject rm = room(h, r.s("room_type"));
        LocalDate[] st = stay(r);
        int amount = Math.max(1, r.i("amount", 1));
        if (r.s("contact_name").isEmpty() || r.s("contact_phone").isEmpty()) throw fail(1001, "请填写入住人信息");
        if (s.remain(str(h, "code"), rm, st[0], st[1]) < amount) throw fail(1001, "该房型已满房");
        Order o = new Order();
        o.code = s.nextId(LocalDate.now().toString().replace("-", ""));
        o.user = u.code; o.hotel = str(h, "code"); o.roomType = str(rm, "room_type");
        o.start = st[0].toString(); o.end = st[1].toString(); o.amount = amount;
        o.daily = nightly(rm, st[0], st[1]);
        o.total = o.daily.stream().mapToInt(Integer::intValue).sum() * amount;
        o.contactName = r.s("contact_name"); o.contactPhone = r.s("contact_phone");
        o.memo = r.s("memo"); o.arrTime = r.s("arrive_time", r.s("arrd_time", r.s("arr_time")));
        o.saleCode = r.s("sale_code", "BAR");
        o.invoiceTitle = r.s("invoice_title"); // the invoice chosen when booking; the check-out bill offers it
        o.mustPay = r.has("must_pay") ? Set.of("1", "true", "Y").contains(r.s("must_pay")) : rm.get("must_pay").getAsBoolean();
        o.aliCredit = r.s("ali_credit").equals("1"); // the booking form's credit stay (SubmitAdapter)
        o.contacts.add(m("name", o.contactName, "phone", o.contactPhone, "mobile", o.contactPhone));
        // The booking form sends lmm_order as a list holding the scenic-ticket order (SubmitAdapter.getTicketOrder).
        JsonElement lmm = r.json == null ? null : r.json.get("lmm_order");
        if (lmm != null && lmm.isJsonArray() && lmm.getAsJsonArray().size() > 0) lmm = lmm.getAsJsonArray().get(0);
        if (lmm != null && lmm.isJsonObject()) o.lmm = lmm.getAsJsonObject();
        if (o.lmm != null) o.total += (int) Math.round(objects(o.lmm.getAsJsonArray("goods")).stream() // the tickets are paid with the stay
                .mapToDouble(g -> g.get("price").getAsDouble() * g.get("amount").getAsInt()).sum());
        // Coupons: ticket numbers from daily_coupons / coupon_codes (a list, or a comma string; the booking form sends date:ticket_no).
        List<String> nos = new ArrayList<>();
        JsonElement dc = r.json == null ? null : r.json.get("daily_coupons");
        if (dc != null && dc.isJsonArray()) for (JsonElement e : dc.getAsJsonArray())
            nos.add(e.isJsonObject() ? str(e.getAsJsonObject(), "ticket_no") : e.getAsString());
        for (String k : new String[]{"daily_coupons", "coupon_codes"}) if (r.has(k)) for (String t : r.s(k).split(",")) nos.add(t.substring(t.lastIndexOf(':') + 1));
        int off = 0;
        for (Map<String, Object> c : u.coupons)
            if (nos.contains((String) c.get("ticket_no")) && c.get("status").equals("0")) {
                c.put("status", "1"); off += (Integer) c.get("actual_price"); o.coupons.add((String) c.get("ticket_no"));
            }
        o.total = Math.max(0, o.total - off);
        o.pending = o.total;
        o.status = o.mustPay ? "R" : "W";
        if (r.i("score", 0) > 0) {
            // A points order: the SMS code from score_code is checked and the points pay the whole stay.
            s.checkSms(u.phone, r.s("validate_code"), "score");
            s.useSms(u.phone, "score");
            if (u.points < r.i("score", 0)) throw fail(1001, "积分不足");
            u.points -= r.i("score", 0);
            u.pointLogs.add(0, m("type", "sub", "value", r.i("score", 0), "desc", "积分兑换订单", "date", LocalDate.now().toString()));
            o.score = r.i("score", 0); o.flag = 4; o.pending = 0; o.status = "P";
        }
        s.orders.put(o.code, o);
        s.message(u, "预订成功", str(h, "name") + " " + o.start + "至" + o.end + " 订单" + o.code);
        return ok("预订成功", m("order_code", o.code, "hotel_code", o.hotel, "total_price", o.total, "must_pay", o.mustPay,
                "order_status", o.status));
    }

    void cancel(Order o) {
        if (!Set.of("R", "W", "B", "P", "D", "A").contains(o.status)) throw fail(1001, "订单当前状态不可取消");
        User u = s.users.get(o.user);
        if (o.wallet > 0) { u.balance += o.wallet; s.walletLog(u, "add", o.wallet, "订单" + o.code + "取消退款"); }
        if (o.score > 0) { u.points += o.score; u.pointLogs.add(0, m("type", "add", "value", o.score, "desc", "订单取消退回", "date", LocalDate.now().toString())); }
        for (Map<String, Object> c : u.coupons) if (o.coupons.contains((String) c.get("ticket_no"))) c.put("status", "0");
        o.status = "C";
        o.pending = 0;
        String payId = s.payRefs.remove(o.code);
        if (payId != null) s.payments.remove(payId);
        s.message(u, "订单已取消", "订单" + o.code + "已取消");
    }

    void orders() {
        s.on("POST", "api/v5/orders", this::createOrder);
        s.on("GET", "api/v5/orders/{}", r -> ok(orderJson(myOrder(r, r.v(0)))));
        s.on("GET", "api/v6/orders", r -> {
            User u = s.me(r);
            List<Map<String, Object>> l = myOrders(u, r.s("kind", "all").equals("useful")).stream().map(this::orderJson).toList();
            return ok(m("orders", page(l, r.i("page", 0), 10), "rec_act", banner()));
        });
        s.on("POST", "api/v5/orders/cancel", r -> { cancel(myOrder(r, r.s("order_code"))); return ok("订单已取消", ""); });
        s.on("POST", "api/v3/orders/logic_delete", r -> {
            Order o = myOrder(r, r.s("order_no", r.s("order_code")));
            if (LIVE.contains(o.status) && !o.status.equals("Q")) throw fail(1001, "进行中的订单不能删除");
            o.deleted = true;
            return ok("删除成功", "");
        });
        s.on("GET", "api/v5/checkout/{}", r -> {
            Order o = myOrder(r, r.v(0));
            User u = s.me(r);
            String title = o.invoiceTitle;
            for (Map<String, Object> i : u.invoices) if (title.isEmpty() && Boolean.TRUE.equals(i.get("is_default"))) title = (String) i.get("invoice_head");
            return ok(m("status", o.status.equals("O") ? "2" : Set.of("P", "D", "I").contains(o.status) ? "1" : "0",
                    "fee_details", List.of(m("name", "房费", "value", String.valueOf(o.total)),
                            m("name", "已付", "value", String.valueOf(o.total - o.pending))),
                    "invoice", m("title", title), "note", "退房后账单将发送至" + o.contactPhone, "tips", ""));
        });
        s.on("POST", "api/v5/checkout", r -> {
            Order o = myOrder(r, r.s("order_code"));
            if (!Set.of("P", "D", "I").contains(o.status)) throw fail(1001, "当前订单不能自助退房");
            o.status = "O";
            o.invoiceTitle = r.s("title");
            return ok("自助退房成功", m());
        });
        s.on("POST", "api/v3/users/score_code", r -> { User u = s.me(r); s.sendSms(u.phone, "score"); return ok("验证码已发送", ""); });
        s.on("GET", "api/v5/orders/score_orders", r -> {
            User u = s.me(r);
            return ok(page(filter(myOrders(u, false), o -> o.flag == 4).stream().map(this::orderJson).toList(), r.i("page", 0), 10));
        });
        s.on("GET", "api/v5/orders/youxuan_orders", r -> { s.me(r); return ok(List.of()); });
        s.on("POST", "api/v5/trips/add_order", r -> {
            User u = s.me(r);
            Order o = s.orders.get(r.s("room_code"));
            if (o == null || !o.user.equals(u.code)) throw fail(1001, "未找到该订单");
            for (Map<String, Object> x : u.schedules) if (o.code.equals(x.get("order_code"))) throw fail(1001, "该订单已在行程中");
            u.schedules.add(m("id", s.nextId("SC"), "kind", "0", "trip_date", o.start, "title", str(s.hotel(o.hotel), "name"),
                    "order_code", o.code, "city_code", str(s.hotel(o.hotel), "city_code"), "strategy_id", ""));
            return ok("已添加到行程", "");
        });
    }

    // ---------------------------------------------------------------- payment

    Order payable(Req r, String code) {
        Order o = myOrder(r, code);
        if (!PAYABLE.contains(o.status)) throw fail(1001, "订单" + statusText(o.status) + "，无需支付");
        return o;
    }

    /** The third-party pay string: the app hands it to a payment stand-in, which answers unpaid unless a test pays. */
    String payString(String payId, int price, String subject) {
        return "out_trade_no=" + payId + "&total_amount=" + price + "&subject=" + subject + "&notify_url=" + s.baseUrl() + "api/pay/notify";
    }

    /** Wallet plus another channel: the wallet holds something, but less than the order still needs. */
    boolean groupPay(Order o) {
        int balance = s.users.get(o.user).balance;
        return PAYABLE.contains(o.status) && balance > 0 && balance < o.pending;
    }

    Runnable paysOrder(Order o, String channel) { return () -> s.payOrder(o, channel, o.pending); }

    void pay() {
        for (String path : new String[]{"api/v5/alipay/sign", "api/v5/huabei"}) s.on("POST", path, r -> {
            Order o = payable(r, r.s("order_code"));
            String id = s.payment(o.code, paysOrder(o, path.contains("huabei") ? "huabei" : "alipay"));
            return ok(payString(id, o.pending, o.code), m("order_code", o.code, "price", o.pending, "out_trade_no", id));
        });
        s.on("POST", "api/v5/weixin/sign", r -> {
            Order o = payable(r, r.s("order_code"));
            String id = s.payment(o.code, paysOrder(o, "weixin"));
            return ok(m("prepay_id", id, "nonce_str", Long.toHexString(o.created), "time_stamp", String.valueOf(System.currentTimeMillis() / 1000),
                    "pack", "Sign=WXPay", "sign", Integer.toHexString((id + o.pending).hashCode()), "price", o.pending));
        });
        s.on("POST", "api/v5/common_unipays", r -> {
            Order o = payable(r, r.s("order_code"));
            return ok(m("tn", s.payment(o.code, paysOrder(o, "unionpay"))));
        });
        s.on("POST", "api/v5/shpay/sign", r -> {
            Order o = payable(r, r.s("order_code"));
            String id = s.payment(o.code, paysOrder(o, "shpay"));
            return ok(m("pay_url", s.baseUrl() + "pay/shpay?out_trade_no=" + id));
        });
        s.on("POST", "api/v5/ali_credit", r -> {
            Order o = payable(r, r.s("order_code"));
            String id = s.payment(o.code, paysOrder(o, "App阿里旅行信用住")); // the name OrderDetailActivity shows as credit stay
            return ok(s.baseUrl() + "pay/ali_credit?out_trade_no=" + id + "&return_url=" + r.s("return_url"), "");
        });
        s.on("POST", "api/v4/ali_credit/valid", r -> {
            User u = s.me(r);
            if (!r.s("name").equals(u.name)) throw fail(1001, "姓名与账户不一致");
            return ok("验证通过", "");
        });
        s.on("*", "api/pay/notify", r -> {
            if (!s.notifyPaid(r.s("out_trade_no", r.s("order_code")))) throw fail(1001, "支付单不存在");
            return ok("支付成功", "");
        });
        s.on("POST", "api/v5/balance_pay", r -> {
            User u = s.me(r);
            Order o = myOrder(r, r.s("order_code"));
            if (!PAYABLE.contains(o.status)) throw fail(1022, "订单" + statusText(o.status));
            if (u.walletPwd == null) throw fail(1001, "请先设置钱包密码");
            String pw = r.s("trans_pass"); // the pay dialogs send the six digits as typed
            if (!(pw.matches("\\d{6}") ? pw : decode(pw)).equals(u.walletPwd)) throw fail(1001, "钱包密码错误");
            // A group-pay order takes the wallet's part (the price sent) and leaves the rest to another channel.
            int price = groupPay(o) && r.i("price", 0) > 0 ? Math.min(r.i("price", 0), o.pending) : o.pending;
            if (u.balance < price) throw fail(1022, "钱包余额不足");
            u.balance -= price;
            s.walletLog(u, "sub", price, "支付订单" + o.code);
            if (price < o.pending) { o.wallet += price; o.pending -= price; } else s.payOrder(o, "wallet", price);
            return ok("支付成功", "");
        });
        s.on("GET", "api/v3/unipay/query_card_info", r -> ok(s.me(r).cards));
        s.on("POST", "api/v3/unipay/verify_card", r -> {
            s.me(r);
            if (pkg(r).get("acc_no").getAsString().replace(" ", "").length() < 12) throw fail(1001, "卡号有误");
            return ok("验证通过", true);
        });
        for (String path : new String[]{"api/v5/unipay/send_message", "api/v5/unipay/open_card"}) s.on("POST", path, r -> {
            User u = s.me(r);
            JsonObject p = pkg(r);
            String phone = p.has("phone") && !p.get("phone").getAsString().isEmpty() ? p.get("phone").getAsString() : cardPhone(u, p);
            s.sendSms(phone, "unipay");
            return ok("验证码已发送", "");
        });
        s.on("POST", "api/v3/unipay/bind", r -> {
            User u = s.me(r);
            JsonObject p = pkg(r);
            String acc = p.get("acc_no").getAsString().replace(" ", ""), phone = p.get("phone").getAsString();
            s.checkSms(phone, p.has("verify_code") ? p.get("verify_code").getAsString() : "", "unipay");
            s.useSms(phone, "unipay");
            u.cards.removeIf(c -> c.get("acc_no").equals(acc));
            u.cards.add(m("acc_no", acc, "bankNo", "**** " + acc.substring(acc.length() - 4), "bankName", "银联卡", "phone", phone));
            return ok("绑卡成功", "");
        });
        s.on("POST", "api/v3/unipay/delete", r -> {
            User u = s.me(r);
            String acc = pkg(r).get("acc_no").getAsString().replace(" ", "");
            if (!u.cards.removeIf(c -> c.get("acc_no").equals(acc))) throw fail(1001, "未绑定该卡");
            return ok("解绑成功", "");
        });
        s.on("GET", "api/v3/unipay/query_reduce", r -> { s.me(r); return ok(m("amount", 0, "desc", "")); });
        s.on("POST", "api/v5/unipay", r -> {
            User u = s.me(r);
            JsonObject p = pkg(r);
            Order o = payable(r, p.get("order_code").getAsString());
            String phone = cardPhone(u, p);
            s.checkSms(phone, p.has("verify_code") ? p.get("verify_code").getAsString() : "", "unipay");
            s.useSms(phone, "unipay");
            int price = o.pending;
            s.payOrder(o, "unionpay", price);
            return ok("支付成功", String.valueOf(price));
        });
    }

    static JsonObject pkg(Req r) {
        try { return new JsonParser().parse(decode(r.s("union_pay_pkg"))).getAsJsonObject(); }
        catch (RuntimeException e) { throw fail(1001, "参数错误"); }
    }

    static String cardPhone(User u, JsonObject p) {
        String acc = p.has("acc_no") ? p.get("acc_no").getAsString().replace(" ", "") : "";
        for (Map<String, Object> c : u.cards) if (c.get("acc_no").equals(acc)) return (String) c.get("phone");
        return u.phone;
    }

    // ---------------------------------------------------------------- TravelAPIService and scenic tickets

    /** A strategy: its places (pois: each scenic spot of a day, with that day's hotels) and all its hotels. */
    Map<String, Object> strategy(JsonObject st) {
        List<Map<String, Object>> pois = new ArrayList<>(), hotels = new ArrayList<>();
        for (JsonObject d : objects(st.getAsJsonArray("agenda"))) {
            List<Map<String, Object>> near = new ArrayList<>();
            for (JsonObject it : objects(d.getAsJsonArray("items")))
                if (str(it, "kind").equals("hotel")) near.add(hotelItem(s.hotel(str(it, "code")), LocalDate.now(), LocalDate.now().plusDays(1), null));
            for (JsonObject it : objects(d.getAsJsonArray("items"))) if (str(it, "kind").equals("scenic")) {
                JsonObject sc = scenicOf(str(it, "code"));
                pois.add(m("name", str(sc, "name"), "desc", str(sc, "intro"), "image", str(sc, "image"), "hotels", near, "bj",
                        m("name", str(sc, "name"), "address", str(sc, "address"), "lat", sc.get("lat").getAsDouble(), "lng", sc.get("lng").getAsDouble())));
            }
            hotels.addAll(near);
        }
        return m("id", str(st, "id"), "name", str(st, "name"), "days", num(st, "days"), "image", str(st, "image"),
                "desp", str(st, "intro"), "city_code", str(st, "city_code"), "city_name", cityName(str(st, "city_code")),
                "pois", pois, "hotels", hotels);
    }

    Map<String, Object> scenic(JsonObject sc) {
        int min = objects(sc.getAsJsonArray("goods")).stream().mapToInt(g -> num(g, "price")).min().orElse(0);
        return m("id", str(sc, "id"), "product_id", str(sc, "id"), "name", str(sc, "name"), "product_name", str(sc, "name"),
                "city_code", str(sc, "city_code"), "image", str(sc, "image"), "img", str(sc, "image"), "address", str(sc, "address"), "intro", str(sc, "intro"), "price", min,
                "lat", sc.get("lat").getAsDouble(), "lng", sc.get("lng").getAsDouble());
    }

    JsonObject scenicOf(String id) {
        JsonObject sc = s.scenics.get(id);
        if (sc == null) throw fail(1001, "景点不存在");
        return sc;
    }

    Map<String, Object> schedule(User u, String id) {
        for (Map<String, Object> x : u.schedules) if (x.get("id").equals(id) || id.equals(x.get("order_code"))) {
            Map<String, Object> d = m();
            d.putAll(x);
            Order o = s.orders.get((String) x.get("order_code"));
            if (o != null) d.putAll(orderJson(o));
            JsonObject control = o == null ? null : roomControl(o, s.hotel(o.hotel)); // as the travel tab (url) and the trip detail read it
            if (control != null) d.put("room_control", m("android_url", str(control, "android_url"), "redirect_type", str(control, "redirect_type"),
                    "url", m("android_url", str(control, "android_url"), "redirect_type", str(control, "redirect_type"))));
            JsonObject st = s.strategies.get((String) x.get("strategy_id"));
            if (st != null) d.put("strategy", strategy(st));
            d.put("weather", weather((String) x.get("city_code")));
            return d;
        }
        throw fail(1001, "行程不存在");
    }

    void travel() {
        s.on("GET", "api/v5/schedules", r -> {
            User u = s.meOrNull(r);
            // each trip as its detail shows it, and the partner (tuniu) train and plane orders as trips of their kind
            List<Map<String, Object>> l = new ArrayList<>();
            if (u != null) for (Map<String, Object> x : u.schedules) l.add(schedule(u, (String) x.get("id")));
            if (u != null) for (String type : List.of("train", "plane")) for (JsonObject o : tuniuOrders(u, type))
                l.add(m("id", str(o, "order_code"), "kind", type.equals("train") ? "2" : "3", "title", str(o, "code"), "order_code", str(o, "order_code"),
                        "trip_date", str(o, "trip_date"), "start_time", str(o, "start_time"), "end_time", str(o, "end_time"), "city_code", str(o, "city_code"),
                        "departure_station", str(o, "departure_station"), "destination_station", str(o, "destination_station"), "strategy_id", ""));
            l = new ArrayList<>(filter(l, x -> r.s("city_code").isEmpty() || r.s("city_code").equals(x.get("city_code"))));
            l.sort(Comparator.comparing(x -> (String) x.get("trip_date")));
            return ok(m("schedules", page(l, r.i("page", 0), 10), "strategies", s.strategies.values().stream().map(this::strategy).toList(),
                    "scenics", filter(s.scenics.values(), sc -> sc.has("hot")).stream().map(this::scenic).toList()));
        });
        s.on("GET", "api/v5/schedules/{}", r -> ok(schedule(s.me(r), r.v(0))));
        s.on("GET", "api/v5/tuniu_schedules/{}", r -> {
            for (JsonObject o : tuniuOrders(s.me(r), r.s("kind").replace("tuniu_", ""))) if (str(o, "order_code").equals(r.v(0))) return ok(o);
            throw fail(1001, "行程不存在");
        });
        s.on("GET", "api/v5/strategies/{}", r -> {
            JsonObject st = s.strategies.get(r.v(0));
            if (st == null) throw fail(1001, "攻略不存在");
            return ok(strategy(st));
        });
        s.on("GET", "api/v5/agendas/{}", r -> {
            JsonObject st = s.strategies.get(r.v(0));
            if (st == null) throw fail(1001, "行程不存在");
            // a strategy in the trips: its first place (map), the strategy itself and its hotels
            Map<String, Object> d = strategy(st);
            List<?> pois = (List<?>) d.get("pois");
            return ok(m("name", d.get("name"), "desc", d.get("desp"), "bj", pois.isEmpty() ? null : ((Map<?, ?>) pois.get(0)).get("bj"),
                    "strategies", List.of(d), "hotels", d.get("hotels")));
        });
        s.on("GET", "api/v5/strategies", r -> {
            List<Map<String, Object>> l = filter(s.strategies.values(), st -> r.s("city_code").isEmpty() || str(st, "city_code").equals(r.s("city_code")))
                    .stream().map(this::strategy).toList();
            return ok(m("name", cityName(r.s("city_code")), "city_code", r.s("city_code"), "image", "",
                    "strategies", page(l, r.i("page", 0), 10)));
        });
        s.on("GET", "api/v5/strategies/cities", r -> ok(page(citiesWith(s.strategies.values()), r.i("page", 0), 20)));
        s.on("GET", "api/v4/scenics/cities", r -> ok(page(citiesWith(s.scenics.values()), r.i("page", 0), 20)));
        s.on("GET", "api/v4/scenics/hot", r -> ok(m("title", cityName(r.s("city_code")) + "热门景点",
                "scenics", page(filter(s.scenics.values(), sc -> sc.has("hot") && (r.s("city_code").isEmpty() || str(sc, "city_code").equals(r.s("city_code"))))
                        .stream().map(this::scenic).toList(), r.i("page", 0), 10))));
        s.on("GET", "api/v4/scenics/{}", r -> {
            Map<String, Object> d = scenic(scenicOf(r.v(0)));
            d.put("goods", scenicOf(r.v(0)).getAsJsonArray("goods"));
            d.put("hotels", filter(s.hotels.values(), h -> str(h, "city_code").equals(d.get("city_code"))).stream()
                    .map(h -> hotelItem(h, LocalDate.now(), LocalDate.now().plusDays(1), null)).toList());
            return ok(d);
        });
        s.on("GET", "api/v5/weathers/{}", r -> ok(m("weather", weather(r.v(0)), "weathers", weathers(r.v(0)))));
        s.on("POST", "api/v5/schedules", r -> {
            User u = s.me(r);
            LocalDate d = day(r.s("trip_date"), LocalDate.now());
            Map<String, Object> x;
            if (r.s("kind").equals("1")) {
                JsonObject st = s.strategies.get(r.s("strategy_id"));
                if (st == null) throw fail(1001, "攻略不存在");
                x = m("id", s.nextId("SC"), "kind", "1", "trip_date", d.toString(), "title", str(st, "name"),
                        "strategy_id", str(st, "id"), "city_code", str(st, "city_code"), "order_code", "", "days", num(st, "days"));
            } else {
                if (r.s("title").isEmpty()) throw fail(1001, "请选择车次或航班");
                x = m("id", s.nextId("SC"), "kind", r.s("kind"), "trip_date", d.toString(), "title", r.s("title"),
                        "start_time", r.s("start_time"), "end_time", r.s("end_time"), "departure_station", r.s("departure_station"),
                        "destination_station", r.s("destination_station"), "duration", r.s("duration"),
                        "city_code", r.s("city_code"), "strategy_id", "", "order_code", "");
            }
            u.schedules.add(x);
            return ok("已添加到行程", x);
        });
        s.on("POST", "api/v5/schedules/{}/delete", r -> {
            if (!s.me(r).schedules.removeIf(x -> x.get("id").equals(r.v(0)))) throw fail(1001, "行程不存在");
            return ok("删除成功", "");
        });
        s.on("GET", "api/v5/trips/notification", r -> {
            User u = s.meOrNull(r);
            String today = LocalDate.now().toString();
            return ok(m("notification", u != null && u.schedules.stream().anyMatch(x -> ((String) x.get("trip_date")).compareTo(today) >= 0)));
        });
        s.on("GET", "api/v5/trips/traffic_codes", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (JsonObject t : objects(s.seedArray("traffic")))
                if (str(t, "kind").equals(r.s("kind", "0")))
                    for (String[] st : new String[][]{{str(t, "from"), str(t, "from_city")}, {str(t, "to"), str(t, "to_city")}})
                        if (!seen.contains(st[0])) { seen.add(st[0]); l.add(m("code", st[0], "name", st[0], "city_code", st[1], "city_name", cityName(st[1]), "version", s.version())); }
            return ok(m("version", s.version(), "cities", l));
        });
        s.on("GET", "api/v5/trips/search_trips", r -> {
            String from = r.s("from_station"), to = r.s("to_station"), city = "";
            List<Map<String, Object>> l = new ArrayList<>();
            for (JsonObject t : objects(s.seedArray("traffic")))
                if (str(t, "kind").equals(r.s("kind", "0")) && (from.isEmpty() || from.equals(str(t, "from")) || from.equals(str(t, "from_city")))
                        && (to.isEmpty() || to.equals(str(t, "to")) || to.equals(str(t, "to_city")))) {
                    l.add(m("code", str(t, "code"), "start_time", str(t, "start_time"), "arrive_time", str(t, "arrive_time"),
                            "start_station", str(t, "from"), "end_station", str(t, "to"), "run_time", str(t, "run_time"),
                            "date", r.s("date")));
                    city = str(t, "to_city");
                }
            return ok(m("trips", page(l, r.i("page", 0), 10), "city", city));
        });
        s.on("GET", "api/v4/scenics/products", r -> ok(page(filter(s.scenics.values(), sc ->
                (r.s("city_code").isEmpty() || str(sc, "city_code").equals(r.s("city_code"))) && str(sc, "name").contains(r.s("name")))
                .stream().map(this::scenic).toList(), r.i("page", 0), 10)));
        s.on("GET", "api/v4/scenics/product_info", r -> {
            JsonObject sc = scenicOf(r.s("product_id"));
            List<Map<String, Object>> l = new ArrayList<>();
            for (JsonObject g : objects(sc.getAsJsonArray("goods")))
                l.add(m("name", str(g, "name"), "goods_id", str(g, "goods_id"), "price", num(g, "price"), "status", 1, "payment_type", 1,
                        "adult_ticket", num(g, "adult_ticket"), "child_ticket", num(g, "child_ticket"), "minimum", 1, "maximum", 5,
                        "cost_include", str(g, "name"), "notice", m("get_ticket_time", "08:00-17:00", "get_ticket_place", str(sc, "address"),
                                "ways", "凭身份证入园", "desc", str(sc, "intro"), "enter_limit", "", "limit_time", ""),
                        "need_ticket", "", "visit_address", str(sc, "address"), "important_point", "", "important_notice", "",
                        "refund_rule_notice", "游玩日前一天可退",
                        "limitaion", m("traveller_name", true, "traveller_en_name", false, "traveller_phone", true,
                                "traveller_credentials", true, "traveller_credentials_type", "ID", "traveller_email", false,
                                "booker_name", true, "booker_phone", true, "booker_email", false)));
            return ok(l);
        });
        s.on("GET", "api/v4/scenics/goods_info", r -> {
            JsonObject sc = scenicOf(r.s("product_id"));
            JsonObject g = null;
            for (JsonObject x : objects(sc.getAsJsonArray("goods"))) if (str(x, "goods_id").equals(r.s("goods_id"))) g = x;
            if (g == null) throw fail(1001, "门票不存在");
            List<Map<String, Object>> l = new ArrayList<>();
            for (int i = 0; i < 30; i++)
                l.add(m("date", LocalDate.now().plusDays(i).toString(), "price", num(g, "price"), "stock", 99,
                        "ticket", m("goods_id", str(g, "goods_id"), "name", str(g, "name")), "count", 0));
            return ok(l);
        });
    }

    List<Map<String, Object>> citiesWith(java.util.Collection<JsonObject> things) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonObject c : s.cities.values())
            if (things.stream().anyMatch(t -> str(t, "city_code").equals(str(c, "code")))) l.add(city(c));
        return l;
    }

    // ---------------------------------------------------------------- users: login, profile, contacts, favourites ...

    Map<String, Object> userInfo(User u, String token) {
        JsonObject lv = null, next = null;
        for (JsonObject l : objects(s.seedArray("levels"))) { if (num(l, "level") == u.level) lv = l; if (num(l, "level") == u.level + 1) next = l; }
        long stays = s.orders.values().stream().filter(o -> o.user.equals(u.code) && o.status.equals("O")).mapToInt(o -> o.daily.size()).sum();
        long unused = u.coupons.stream().filter(c -> c.get("status").equals("0")).count();
        return m("auth_token", token, "code", u.code, "card_code", u.code, "name", u.name, "phone", u.phone, "email", u.email,
                "ctf_code", u.ctf, "ctf_no", u.ctf, "account_level", u.level, "account_desc", lv == null ? "" : str(lv, "desc"),
                "next_account_desc", next == null ? "" : str(next, "desc"),
                "next_level_nights", lv == null ? 0 : Math.max(0, num(lv, "nights") - (int) stays), "level_up_growth_value", 0,
                "down_expire_date", "", "tags", "L" + u.level, "points", u.points, "b_points", u.points, "carbon_points", u.carbon,
                "balance", u.balance, "new_balance", u.balance, "user_markers", "", "card_type", "NT", "coupon", (int) unused,
                "has_wallet_password", u.walletPwd != null, "card_level", u.level - 1);
    }

    Map<String, Object> loggedIn(User u, String msg) { return ok(msg, userInfo(u, s.login(u))); }

    User checkPassword(String phone, String password) {
        User u = s.byPhone(phone);
        if (u == null) throw fail(1008, "账号不存在");
        if (u.pwd == null || !u.pwd.equals(decode(password))) throw fail(1097, "账号或密码错误");
        return u;
    }

    void bindThird(User u, String openId, String type) {
        if (openId.isEmpty()) return;
        u.third.put(type, decode(openId));
    }

    User byThird(String openId, String type) {
        String id = decode(openId);
        for (User u : s.users.values()) if (!id.isEmpty() && id.equals(u.third.get(type))) return u;
        return null;
    }

    static final String[][] CHANNELS = {{"WX", "微信"}, {"WB", "微博"}, {"QQ", "QQ"}, {"ZFB", "支付宝"}};

    void users() {
        // Closing the account: the page names the account and asks to confirm; its form posts back, which ends the account.
        s.on("GET", "users/close_account", r -> closeAccount(r, false));
        s.on("POST", "users/close_account", r -> closeAccount(r, true));
        s.on("POST", "api/v4/user/sign_in", r -> loggedIn(checkPassword(r.s("phone", r.s("email")), r.s("password")), "登录成功"));
        s.on("GET", "api/v3/user/sms_login_code", r -> {
            if (s.byPhone(r.s("phone")) == null) throw fail(1003, "该手机号未注册");
            s.sendSms(r.s("phone"), "login");
            return ok("验证码已发送", "");
        });
        s.on("POST", "api/v3/user/sms_login", r -> {
            User u = s.byPhone(r.s("phone"));
            if (u == null) throw fail(1003, "该手机号未注册");
            s.checkSms(u.phone, r.s("code"), "login");
            s.useSms(u.phone, "login");
            if (!r.s("name").isEmpty() && u.name.isEmpty()) u.name = r.s("name");
            bindThird(u, r.s("open_id"), r.s("type"));
            return loggedIn(u, "登录成功");
        });
        s.on("GET", "api/v2/user/check_phone", r -> {
            if (s.byPhone(r.s("phone")) != null) throw fail(1096, "该手机号已注册");
            return ok("手机号可用", "");
        });
        s.on("POST", "api/v2/user/sign_up_code", r -> {
            if (!r.s("phone").matches("1\\d{10}")) throw fail(1097, "手机号格式错误");
            if (s.byPhone(r.s("phone")) != null) throw fail(1096, "该手机号已注册");
            s.sendSms(r.s("phone"), "signup");
            return ok("验证码已发送", "");
        });
        s.on("POST", "api/v2/user/verify_sms_code", r -> { s.checkSms(r.s("phone"), r.s("code"), "signup", "reset"); return ok("验证成功", ""); });
        s.on("POST", "api/v5/user/sign_up", r -> {
            if (s.byPhone(r.s("phone")) != null) throw fail(1001, "该手机号已注册");
            s.checkSms(r.s("phone"), r.s("code"), "signup");
            s.useSms(r.s("phone"), "signup");
            User u = s.newUser(r.s("phone"));
            bindThird(u, r.s("open_id"), r.s("type"));
            return ok("注册成功", m("auth_token", s.login(u), "code", u.code, "tip", "注册成功，欢迎入住",
                    "services", List.of(m("icon", "", "text", "新人礼", "tip", "完善信息领取住房券"))));
        });
        s.on("POST", "api/v5/user/register", r -> {
            if (s.byPhone(r.s("phone")) != null) throw fail(1001, "该手机号已注册");
            if (decode(r.s("password")).length() < 6) throw fail(1004, "密码至少6位");
            s.checkSms(r.s("phone"), r.s("code"), "signup");
            s.useSms(r.s("phone"), "signup");
            User u = s.newUser(r.s("phone"));
            u.name = r.s("name");
            u.pwd = decode(r.s("password"));
            return ok("注册成功", m("auth_token", s.login(u), "code", u.code, "card_code", u.code));
        });
        s.on("POST", "api/v5/user/complete_user_info", r -> {
            User u = s.me(r);
            String name = r.s("name").trim(), ctf = r.s("ctf_no").trim().toUpperCase();
            if (name.isEmpty()) return m("result_code", 1001, "result", "请填写真实姓名", "result_title", "姓名有误");
            if (!ctf.matches("\\d{17}[\\dX]")) return m("result_code", 1003, "result", "请填写正确的身份证号", "result_title", "证件号有误");
            for (User x : s.users.values()) if (x != u && ctf.equals(x.ctf))
                return m("result_code", 1004, "result", "该证件号已绑定其他账号", "result_title", "证件号已使用");
            u.name = name; u.ctf = ctf;
            return m("result_code", 0, "result", "信息已完善", "result_title", "");
        });
        s.on("POST", "api/v5/third_parties/sign_in", r -> {
            User u = byThird(r.s("open_id"), r.s("type"));
            if (u == null && r.has("phone") && r.has("password")) { u = checkPassword(r.s("phone"), r.s("password")); bindThird(u, r.s("open_id"), r.s("type")); }
            if (u == null && s.users.containsKey(r.s("user_code"))) { u = s.users.get(r.s("user_code")); bindThird(u, r.s("open_id"), r.s("type")); }
            if (u == null) throw fail(2020, "该账号尚未绑定手机号");
            return loggedIn(u, "登录成功");
        });
        s.on("POST", "api/v5/third_parties/destroy", r -> {
            User u = s.me(r);
            if (u.third.remove(r.s("type")) == null) throw fail(1001, "未绑定");
            return ok("解绑成功", userInfo(u, r.s("auth_token")));
        });
        s.on("GET", "api/v5/third_parties", r -> {
            User u = s.me(r);
            List<Map<String, Object>> l = new ArrayList<>();
            for (String[] c : CHANNELS)
                l.add(m("channel_id", c[0], "type", c[0], "channel_name", c[1], "status", u.third.containsKey(c[0]) ? "已绑定" : "未绑定",
                        "open_id", u.third.getOrDefault(c[0], "")));
            return ok(l);
        });
        s.on("POST", "api/v5/alipay/login_sign", r -> ok("apiname=auth&target_id=" + s.nextId("AUTH") + "&device=" + decode(r.s("token"))));
        s.on("GET", "api/v3/user/forget_password_code", r -> {
            User u = s.byPhone(r.s("phone"));
            if (u == null) throw fail(1003, "该手机号未注册");
            s.sendSms(u.phone, "reset");
            return ok("重置账户密码验证码已发送", "");
        });
        s.on("POST", "api/v3/user/forget_password", r -> {
            User u = s.byPhone(r.s("phone"));
            if (u == null) throw fail(1003, "该手机号未注册");
            s.checkSms(u.phone, r.s("code"), "reset");
            if (decode(r.s("password")).length() < 6) throw fail(1099, "密码至少6位");
            s.useSms(u.phone, "reset");
            u.pwd = decode(r.s("password"));
            return ok("密码已重置，请重新登录", "");
        });
        s.on("POST", "api/v3/user/change_password", r -> {
            User u = s.me(r);
            JsonObject p;
            try { p = new JsonParser().parse(decode(r.s("passwords"))).getAsJsonObject(); } catch (RuntimeException e) { throw fail(1001, "参数错误"); }
            String old = str(p, "old_password"), nw = str(p, "new_password");
            if (u.pwd == null || !(u.pwd.equals(old) || u.pwd.equals(decode(old)))) throw fail(1001, "原密码错误");
            u.pwd = u.pwd.equals(old) ? nw : decode(nw);
            return ok("密码已修改，请重新登录", "");
        });
        s.on("GET", "api/v5/users/new_info", r -> ok(userInfo(s.me(r), r.s("auth_token"))));
        s.on("GET", "api/v4/users/tags", r -> { s.me(r); return ok(m("auth_token", r.s("auth_token"), "login_msg", "", "splash_codes", "")); });
        s.on("GET", "api/v5/users/other_info", r -> {
            User u = s.me(r);
            long unread = u.messages.stream().filter(x -> !(Boolean) x.get("read")).count();
            List<Order> mine = myOrders(u, false);
            return ok(m("carbon_points", u.carbon, "version", s.version(), "messages", unread == 0 ? "" : String.valueOf(unread),
                    "checked_in", false, "coupon_num", tickets(u, "2").size(),
                    "not_check_in", (int) mine.stream().filter(o -> Set.of("R", "W", "B", "P", "D", "A").contains(o.status)).count(),
                    "stq_num", (int) u.coupons.stream().filter(c -> c.get("status").equals("0")).count(), "wbp_num", 0, "yx_cop", 0,
                    "balance", u.balance, "points", u.points));
        });
        s.on("POST", "api/v5/users/update_ctf_no", r -> {
            User u = s.me(r);
            String ctf = r.s("ctf_no").trim().toUpperCase();
            if (!ctf.matches("\\d{17}[\\dX]")) throw fail(1003, "请填写正确的身份证号");
            u.ctf = ctf;
            return ok("证件号已更新", "");
        });
        s.on("POST", "api/v6/users/change_name", r -> {
            User u = s.me(r);
            if (r.s("name").trim().isEmpty()) throw fail(1001, "姓名不能为空");
            u.name = r.s("name").trim();
            return ok("修改成功", m("new_name", u.name));
        });
        s.on("POST", "api/v6/users/launch", r -> { s.me(r).launched = true; return ok("ok", ""); });
        s.on("GET", "api/v5/users/popup", r -> ok(m("image", "", "text_left", "", "text_right", "", "level", r.i("level", 0))));
        s.on("GET", "api/v6/users/right_rec", r -> {
            JsonObject p = s.seedObject("property");
            JsonArray more = s.seedArray("more_services").deepCopy();
            more.addAll(p.getAsJsonArray("more"));
            return ok(m("rec", p.get("rec"), "rec_acts", events(), "more", more, "gift_card_activity", p.get("gift_card_activity")));
        });
        s.on("GET", "api/v6/users/check_in_stat", r -> {
            s.me(r);
            return ok(m("checked", false, "pending_tasks_num", 0, "show_num_service_name", ""));
        });
        s.on("GET", "api/v6/users/will_exp_score", r -> {
            User u = s.me(r);
            return ok(m("score", 0, "points", u.points, "exp_date", LocalDate.now().withDayOfYear(1).plusYears(1).minusDays(1).toString()));
        });
        s.on("GET", "api/v6/member_rights_configs", r -> ok(m("version", s.version(), "levels", s.seedArray("levels"), "rights", List.of())));
        s.on("POST", "api/v2/activations", r -> {
            s.me(r);
            String key = r.s("hotel_code") + "-" + r.s("emp_id");
            if (r.s("hotel_code").length() != 6) throw fail(1001, "激活码有误");
            if (!s.activations.add(key)) throw fail(1, "该激活码已使用");
            return ok("激活成功", m("android_url", "", "content", ""));
        });
        s.on("GET", "api/v3/users/auth_code", r -> ok(m("auth_code", "AC" + s.me(r).code)));
        // contacts
        s.on("GET", "api/v3/contacts", r -> ok(page(s.me(r).contacts, r.i("page", 0), 20)));
        s.on("POST", "api/v3/contacts/new", r -> {
            User u = s.me(r);
            if (r.s("name").isEmpty() || r.s("mobile").isEmpty()) throw fail(1001, "请填写姓名和手机号");
            u.contacts.add(contact(r, s.nextId("")));
            return ok("保存成功", "");
        });
        s.on("POST", "api/v3/contacts/update", r -> {
            User u = s.me(r);
            for (int i = 0; i < u.contacts.size(); i++)
                if (u.contacts.get(i).get("id").equals(r.s("id"))) { u.contacts.set(i, contact(r, r.s("id"))); return ok("保存成功", ""); }
            throw fail(1001, "常用联系人不存在");
        });
        s.on("POST", "api/v3/contacts/destroy", r -> {
            if (!s.me(r).contacts.removeIf(c -> c.get("id").equals(r.s("id")))) throw fail(1001, "常用联系人不存在");
            return ok("删除成功", "");
        });
        // favourites (the old API shares these two paths)
        s.on("POST", "api/collection/new", r -> { s.me(r).favs.add(s.hotel(r.s("hotel_code")).get("code").getAsString()); return flat("data", ""); });
        s.on("POST", "api/collection/destroy", r -> {
            if (!s.me(r).favs.remove(r.s("hotel_code"))) throw fail(1001, "未收藏该酒店");
            return flat("data", "");
        });
        s.on("GET", "api/v4/favourites", r -> {
            LocalDate t = LocalDate.now();
            return ok(page(s.me(r).favs.stream().map(c -> hotelItem(s.hotel(c), t, t.plusDays(1), null)).toList(), r.i("page", 0), 10));
        });
        // coupons, points
        s.on("GET", "api/v4/coupons", r -> {
            User u = s.me(r);
            List<Map<String, Object>> l = filter(u.coupons, c -> c.get("ticket_type").equals(r.s("ticket_type", "2"))
                    && (r.s("type").equals("1") ? c.get("status").equals("1") : r.s("type").equals("3")
                    ? !c.get("status").equals("0") && !c.get("status").equals("1") : c.get("status").equals("0")));
            return ok(l.isEmpty() ? "暂无优惠券" : "成功", l);
        });
        s.on("GET", "api/v3/coupons/external_coupons", r -> { s.me(r); return ok("暂无优惠券", List.of()); });
        s.on("GET", "api/v4/yx_coupons/coupons_v2", r -> { s.me(r); return ok(List.of()); });
        s.on("GET", "api/v5/users/products", r -> { s.me(r); return ok(List.of()); });
        s.on("GET", "api/v4/users/query_point", r -> ok(page(s.me(r).pointLogs, r.i("page", 0), 10)));
        s.on("GET", "api/v4/users/query_a_point_detail", r -> {
            String t = r.s("type").equals("deduct") ? "sub" : r.s("type");
            return ok(page(filter(s.me(r).pointLogs, x -> t.isEmpty() || t.equals(x.get("type"))).stream()
                    .map(x -> m("title", x.get("desc"), "points", x.get("value"), "date", x.get("date"))).toList(), r.i("page", 0), 10));
        });
        s.on("GET", "api/v4/users/carbon", r -> { s.me(r); return ok(List.of()); });
        s.on("GET", "api/v4/users/shopping", r -> ok(objects(s.seedArray("shopping")).stream().map(g -> m("code", str(g, "code"), "name", str(g, "name"),
                "score", g.get("score").getAsInt(), "image", str(g, "image"), "redirect_type", "oauth2", "android_url", s.baseUrl() + "mall/goods/" + str(g, "code"))).toList()));
        // comments, feedback
        s.on("GET", "api/v2/users/comments", r -> {
            User u = s.me(r);
            boolean done = r.s("type", "1").equals("2");
            List<Map<String, Object>> l = new ArrayList<>();
            for (Order o : myOrders(u, false))
                if (o.status.equals("O") && o.commented == done)
                    l.add(m("hotel_code", o.hotel, "hotel_name", str(s.hotel(o.hotel), "name"), "address", str(s.hotel(o.hotel), "address"),
                            "arr_date", o.start, "dep_date", o.end, "booking_no", o.code, "order_no", o.code, "order_code", o.code));
            return ok(l);
        });
        s.on("POST", "api/v3/comments", r -> {
            User u = s.me(r);
            Order o = s.orders.get(r.s("order_code", r.s("booking_no")));
            if (o == null || !o.user.equals(u.code) || !o.status.equals("O")) throw fail(1001, "该订单不能点评");
            if (o.commented) throw fail(1001, "该订单已点评");
            if (r.s("content").trim().isEmpty()) throw fail(1001, "请填写点评内容");
            o.commented = true;
            s.hotelComments.computeIfAbsent(o.hotel, k -> new ArrayList<>()).add(0, m("user_name", u.name.isEmpty() ? u.phone.substring(0, 3) + "****" : u.name,
                    "content", r.s("content"), "grade", r.s("grade"), "created_at", LocalDate.now().toString(), "target", r.s("target")));
            return ok("点评成功", "");
        });
        s.on("GET", "api/v4/feedbacks", r -> ok(s.seedArray("feedbacks")));
        s.on("POST", "api/v4/feedbacks", r -> {
            User u = s.me(r);
            if (r.s("advice_id").isEmpty()) throw fail(1001, "请选择反馈类型");
            s.feedbacks.add(m("user", u.code, "advice_id", r.s("advice_id"), "advice_item_ids", r.s("advice_item_ids"), "other", r.s("other")));
            return ok("感谢您的反馈", "");
        });
        // invoices
        s.on("GET", "api/v4/invoices", r -> ok(filter(s.me(r).invoices, i -> (!r.has("type") || String.valueOf(i.get("type")).equals(r.s("type")))
                && (!r.s("default").equals("Y") || Boolean.TRUE.equals(i.get("is_default"))))));
        s.on("GET", "api/v4/invoices/search", r -> ok(filter(s.me(r).invoices, i -> ((String) i.get("invoice_head")).contains(r.s("keywords")))));
        s.on("POST", "api/v4/invoices", r -> { User u = s.me(r); u.invoices.add(invoice(r, s.nextId(""), u.invoices.isEmpty())); return ok("保存成功", ""); });
        s.on("POST", "api/v4/invoices/{}/update_info", r -> {
            User u = s.me(r);
            Map<String, Object> i = invoiceOf(u, r.v(0));
            i.putAll(invoice(r, r.v(0), (Boolean) i.get("is_default")));
            return ok("保存成功", "");
        });
        s.on("POST", "api/v4/invoices/{}/delete_info", r -> { User u = s.me(r); u.invoices.remove(invoiceOf(u, r.v(0))); return ok("删除成功", ""); });
        s.on("POST", "api/v4/invoices/{}/set_default", r -> {
            User u = s.me(r);
            Map<String, Object> i = invoiceOf(u, r.v(0));
            for (Map<String, Object> x : u.invoices) x.put("is_default", x == i);
            return ok("设置成功", m());
        });
        // phone change
        s.on("POST", "api/v2/change_phone/verify_user", r -> {
            User u = s.me(r);
            if (u.pwd == null || !u.pwd.equals(decode(r.s("password")))) throw fail(1001, "密码错误");
            return ok("验证通过", "");
        });
        s.on("GET", "api/v2/change_phone/get_code", r -> {
            User u = s.me(r);
            if (!r.s("code_type").equals("3")) { s.sendSms(u.phone, "old_phone"); return ok("验证码已发送至" + u.phone, ""); }
            if (!r.s("phone").matches("1\\d{10}")) throw fail(1001, "手机号格式错误");
            if (s.byPhone(r.s("phone")) != null) throw fail(1001, "该手机号已注册");
            s.sendSms(r.s("phone"), "new_phone");
            return ok("验证码已发送", "");
        });
        s.on("GET", "api/v2/change_phone/verify_old_phone", r -> {
            User u = s.me(r);
            s.checkSms(u.phone, r.s("code"), "old_phone");
            s.useSms(u.phone, "old_phone");
            u.oldPhoneVerified = u.phone;
            return ok("验证通过", "");
        });
        s.on("POST", "api/v2/change_phone/new_phone", r -> {
            User u = s.me(r);
            if (!u.phone.isEmpty() && !u.phone.equals(u.oldPhoneVerified)) throw fail(1001, "请先验证原手机号");
            if (s.byPhone(r.s("phone")) != null) throw fail(1001, "该手机号已注册");
            s.checkSms(r.s("phone"), r.s("code"), "new_phone");
            s.useSms(r.s("phone"), "new_phone");
            u.phone = r.s("phone");
            return ok("手机号已更换，请重新登录", "");
        });
        // messages, send ticket
        s.on("GET", "api/v5/messages", r -> {
            User u = s.me(r);
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> x : u.messages) { l.add(new java.util.LinkedHashMap<>(x)); x.put("read", true); }
            return ok(m("messages", l));
        });
        s.on("GET", "api/v5/messages/list", r -> ok(page(filter(s.me(r).messages, x -> r.s("type").isEmpty() || r.s("type").equals(x.get("type"))), r.i("page", 0), 10)));
        s.on("POST", "api/v5/messages/delete", r -> {
            if (!s.me(r).messages.removeIf(x -> String.valueOf(x.get("id")).equals(r.s("message_id")))) throw fail(1001, "消息不存在");
            return ok("删除成功", "");
        });
        s.on("GET", "api/v5/send_ticket", r -> {
            User u = s.meOrNull(r);
            boolean show = u != null && !u.ticketClaimed;
            JsonObject t = s.seedArray("gift_ticket").get(0).getAsJsonObject();
            return ok(m("image", show ? "ticket" : "", "text_left", show ? str(t, "name") : "", "text_right", show ? num(t, "actual_price") + "元" : ""));
        });
        s.on("POST", "api/v5/send_ticket", r -> {
            User u = s.me(r);
            if (u.ticketClaimed) throw fail(1001, "已领取过");
            u.ticketClaimed = true;
            for (JsonObject t : objects(s.seedArray("gift_ticket")))
                u.coupons.add(m("ticket_no", s.nextId("TK"), "name", str(t, "name"), "type", str(t, "type"), "type_number", str(t, "type_number"),
                        "ticket_type", str(t, "ticket_type"), "actual_price", num(t, "actual_price"), "status", "0",
                        "start_date", LocalDate.now().toString(), "end_date", LocalDate.now().plusDays(num(t, "days")).toString()));
            return ok("领取成功", "");
        });
    }

    static Map<String, Object> contact(Req r, String id) {
        return m("id", id, "name", r.s("name"), "mobile", r.s("mobile"), "phone", r.s("mobile"), "ctf_type", r.s("ctf_type", "ID"),
                "ctf", r.s("ctf_no"), "ctf_no", r.s("ctf_no"));
    }

    static Map<String, Object> invoice(Req r, String id, boolean def) {
        if (r.s("invoice_head").trim().isEmpty()) throw fail(1001, "请填写发票抬头");
        return m("invoice_id", id, "invoice_head", r.s("invoice_head"), "type", r.i("type", 1), "tax_code", r.s("tax_code"),
                "bank_name", r.s("bank_name"), "bank_acc", r.s("bank_acc"), "address", r.s("address"), "mobile", r.s("mobile"),
                "is_default", def);
    }

    static Map<String, Object> invoiceOf(User u, String id) {
        for (Map<String, Object> i : u.invoices) if (i.get("invoice_id").equals(id)) return i;
        throw fail(1001, "发票抬头不存在");
    }

    // ---------------------------------------------------------------- wallet

    void wallet() {
        s.on("GET", "api/v5/wallets/first_use", r -> {
            User u = s.me(r);
            if (u.ctf.isEmpty()) throw fail(1999, "请先完善证件信息");
            return u.walletPwd == null ? ok("您还未设置钱包密码", "") : err(1, "请输入钱包密码");
        });
        s.on("POST", "api/v5/wallets/open_password", r -> {
            User u = s.me(r);
            if (u.ctf.isEmpty()) throw fail(1999, "请先完善证件信息");
            if (u.walletPwd != null) throw fail(1001, "钱包密码已设置");
            u.walletPwd = walletPassword(r.s("password"));
            return ok("钱包密码设置成功", "");
        });
        s.on("GET", "api/v5/wallets/reset_sms_code", r -> {
            User u = s.me(r);
            if (u.ctf.isEmpty()) throw fail(1999, "请先完善证件信息");
            if (!u.ctf.equalsIgnoreCase(r.s("id_no"))) throw fail(1001, "证件号不一致");
            s.sendSms(u.phone, "wallet");
            return ok("验证码已发送", "");
        });
        s.on("GET", "api/v5/wallets/validate_reset_sms_code", r -> { User u = s.me(r); s.checkSms(u.phone, r.s("sms_code"), "wallet"); return ok("验证通过", ""); });
        s.on("POST", "api/v5/wallets/reset_password", r -> {
            User u = s.me(r);
            if (u.ctf.isEmpty()) throw fail(1999, "请先完善证件信息");
            if (!u.ctf.equalsIgnoreCase(r.s("id_no"))) throw fail(1001, "证件号不一致");
            s.checkSms(u.phone, r.s("sms_code"), "wallet");
            s.useSms(u.phone, "wallet");
            u.walletPwd = walletPassword(r.s("password"));
            return ok("钱包密码已重置", "");
        });
        s.on("POST", "api/v5/wallets/update_password", r -> {
            User u = s.me(r);
            if (u.walletPwd == null || !u.walletPwd.equals(decode(r.s("old_password")))) throw fail(1001, "原密码错误");
            u.walletPwd = walletPassword(r.s("new_password"));
            return ok("钱包密码已修改", "");
        });
        s.on("GET", "api/v4/wallets/logs", r -> ok(page(filter(s.me(r).walletLogs, x -> r.s("type").isEmpty() || r.s("type").equals(x.get("type"))), r.i("page", 0), 10)
                .stream().map(x -> { Map<String, Object> y = new java.util.LinkedHashMap<>(x);
                    y.put("title", x.get("desc")); y.put("amount", x.get("new_value")); y.put("date", x.get("created_at")); return y; }).toList()));
        s.on("POST", "api/v2/alipay/wallet_recharge_sign", r -> {
            User u = s.me(r);
            int price = r.i("price", 0);
            if (price <= 0 || u.balance + price > 5000) throw fail(1001, "充值金额有误，钱包上限5000元");
            String ref = s.nextId("RC");
            String id = s.payment(ref, () -> { u.balance += price; s.walletLog(u, "add", price, "支付宝充值"); });
            return ok(payString(id, price, ref));
        });
        s.on("GET", "api/v3/wallets/query_express_msg", r -> {
            User u = s.me(r);
            return ok(u.delivery != null ? u.delivery : m("name", u.name, "mobile", u.phone, "province", "", "city", "", "district", "",
                    "address", "", "zip_code", "", "invoice_type", 0, "invoice_head", "", "invoice_content", "", "tax_code", "", "express_type", ""));
        });
        s.on("POST", "api/v3/wallets/new_express_msg", r -> {
            User u = s.me(r);
            if (r.s("name").isEmpty() || r.s("address").isEmpty()) throw fail(1001, "请填写收件信息");
            u.delivery = m("name", r.s("name"), "mobile", r.s("mobile"), "province", r.s("province"), "city", r.s("city"),
                    "district", r.s("district"), "address", r.s("address"), "zip_code", r.s("zip_code"), "invoice_type", r.i("invoice_type", 0),
                    "invoice_head", r.s("invoice_head"), "invoice_content", r.s("invoice_content"), "tax_code", r.s("tax_code"),
                    "express_type", r.s("express_type"));
            return ok("保存成功", "");
        });
        s.on("POST", "api/v4/wallets/invoice", r -> {
            User u = s.me(r);
            for (Map<String, Object> l : u.walletLogs) if (l.get("log_seq").equals(r.s("log_seq"))) {
                if ((Boolean) l.get("invoiced")) throw fail(1001, "该记录已开票");
                l.put("invoiced", true);
                return ok("发票申请已提交", "");
            }
            throw fail(1001, "记录不存在");
        });
    }

    static String walletPassword(String encoded) {
        String p = decode(encoded);
        if (!p.matches("\\d{6}")) throw fail(1001, "钱包密码须为6位数字");
        return p;
    }

    // ---------------------------------------------------------------- gift cards

    Map<String, Object> giftOrder(User u, String no) {
        for (Map<String, Object> g : u.giftOrders) if (g.get("order_no").equals(no)) return g;
        throw fail(1001, "订单不存在");
    }

    void gifts() {
        s.on("POST", "api/v4/giftcards/buy", r -> {
            User u = s.me(r);
            int value = r.i("value", 0), num = r.i("amount", 0);
            if (value <= 0 || num <= 0) throw fail(1001, "请选择面值和数量");
            Map<String, Object> g = m("order_no", s.nextId("GC"), "status", "0", "status_desc", "待支付", "use_status", "N",
                    "date", LocalDate.now().toString(), "exp_date", LocalDate.now().plusYears(3).toString(), "value", value, "num", num,
                    "total_amt", value * num, "price", value * num, "total_price", value * num, "express_fee", 0, "invoice", r.s("title"),
                    "donation", m(), "can_donation", false, "can_resend", false, "card_attr", "电子卡", "pay_infos", List.of(),
                    "payment_detail", List.of(), "products", List.of(), "insurances", List.of(), "cards", new ArrayList<Map<String, Object>>());
            u.giftOrders.add(0, g);
            return ok("下单成功", m("order_no", g.get("order_no"), "total_amt", value * num));
        });
        s.on("POST", "api/v4/giftcards/sign", r -> {
            User u = s.me(r);
            Map<String, Object> g = giftOrder(u, r.s("order_no"));
            if (!g.get("status").equals("0")) throw fail(1001, "订单已支付");
            String id = s.payment((String) g.get("order_no"), () -> giftPaid(g));
            return ok(payString(id, (Integer) g.get("total_amt"), (String) g.get("order_no")), m("price", g.get("total_amt"), "order_no", g.get("order_no")));
        });
        s.on("GET", "api/v4/giftcards/order_list", r -> ok(m("list", page(s.me(r).giftOrders, r.i("page", 0), 10))));
        s.on("GET", "api/v4/giftcards/show_order", r -> ok(m("order", giftOrder(s.me(r), r.s("order_no")))));
        s.on("POST", "api/v4/giftcards/order_donation", r -> {
            Map<String, Object> g = giftOrder(s.me(r), r.s("order_no"));
            if (!Boolean.TRUE.equals(g.get("can_donation"))) throw fail(1001, "该订单不能赠送");
            if (r.s("donation_name").isEmpty() || r.s("donation_mobile").isEmpty()) throw fail(1001, "请填写受赠人信息");
            g.put("donation", m("name", r.s("donation_name"), "email", r.s("donation_email"),
                    "words", r.s("donation_words"), "mobile", r.s("donation_mobile"), "status", "已赠送"));
            g.put("use_status", "2"); g.put("can_donation", false); g.put("can_resend", true);
            return ok("赠送成功", "");
        });
        s.on("POST", "api/v4/giftcards/resend_donation", r -> {
            Map<String, Object> g = giftOrder(s.me(r), r.s("order_no"));
            if (!Boolean.TRUE.equals(g.get("can_resend"))) throw fail(1001, "该订单未赠送");
            return ok("已重新发送", "");
        });
        s.on("POST", "api/v4/giftcards/invoice", r -> {
            Map<String, Object> g = giftOrder(s.me(r), r.s("order_no"));
            if (r.s("title").isEmpty()) throw fail(1001, "请填写发票抬头");
            g.put("invoice", r.s("title"));
            return ok("发票申请已提交", "");
        });
        s.on("POST", "api/v4/giftcards/sms_code", r -> { User u = s.me(r); s.sendSms(u.phone, "gift"); return ok("验证码已发送", ""); });
        s.on("POST", "api/v4/giftcards/verify_sms_code", r -> { User u = s.me(r); s.checkSms(u.phone, r.s("code"), "gift"); return ok("验证通过", ""); });
        s.on("GET", "api/v4/giftcards/decode", r -> {
            Map<String, Object> g = giftOrder(s.me(r), r.s("order_no"));
            return ok(m("cards", g.get("cards"), "order_no", g.get("order_no")));
        });
        s.on("POST", "api/v4/giftcards/recharge", r -> {
            User u = s.me(r);
            Map<String, Object> c = s.giftCards.get(decode(r.s("card_no")));
            if (c == null || !c.get("pass").equals(decode(r.s("pass")))) throw fail(1001, "卡号或密码错误");
            if ((Boolean) c.get("used")) throw fail(1001, "该卡已使用");
            int amt = (Integer) c.get("value");
            c.put("used", true); c.put("status", "已使用");
            u.balance += amt;
            s.walletLog(u, "add", amt, "礼品卡充值" + c.get("card_no"));
            u.giftUse.add(0, m("card_no", c.get("card_no"), "amt", amt, "date", LocalDate.now().toString(), "card_attr", "电子卡"));
            return ok("元已充入钱包", m("amt", amt, "card_no", c.get("card_no"), "card_attr", "电子卡", "date", LocalDate.now().toString()));
        });
        s.on("GET", "api/v4/giftcards/use_list", r -> ok(m("list", page(s.me(r).giftUse, r.i("page", 0), 10))));
    }

    @SuppressWarnings("unchecked")
    void giftPaid(Map<String, Object> g) {
        g.put("status", "2"); g.put("status_desc", "已支付"); g.put("can_donation", true);
        for (int i = 0; i < (Integer) g.get("num"); i++) {
            String no = s.nextId("8800");
            Map<String, Object> c = m("card_no", no, "pass", String.format("%06d", Math.abs((no + g.get("order_no")).hashCode()) % 1_000_000),
                    "value", g.get("value"), "used", false, "status", "未使用", "exp_date", g.get("exp_date"));
            s.giftCards.put(no, c);
            ((List<Map<String, Object>>) g.get("cards")).add(c);
        }
    }

    // ---------------------------------------------------------------- partner orders (train, plane, scenic, car)

    void partners() {
        s.on("GET", "api/v5/tuniu_orders", r -> { User u = s.me(r); return ok(page(tuniuOrders(u, r.s("type")), r.i("page", 0), 10)); });
        s.on("GET", "api/v5/tuniu_orders/{}", r -> {
            for (JsonObject o : tuniuOrders(s.me(r), r.s("type"))) if (str(o, "order_code").equals(r.v(0))) return ok(o);
            throw fail(1001, "订单不存在");
        });
        s.on("GET", "api/v5/tuniu_orders/airport_tp_orders", r -> { s.me(r); return ok(List.of()); });
        s.on("GET", "api/v5/tuniu_orders/scenic_orders", r -> {
            User u = s.me(r);
            return ok(page(filter(myOrders(u, false), o -> o.lmm != null).stream().map(this::scenicOrder).toList(), r.i("page", 0), 10));
        });
        s.on("GET", "api/v5/tuniu_orders/scenic_order_detail", r -> {
            Order o = myOrder(r, r.s("order_code"));
            if (o.lmm == null) throw fail(1001, "订单不存在");
            return ok(scenicOrder(o));
        });
        s.on("GET", "api/v5/tuniu_orders/airport_tp_order_detail", r -> { s.me(r); throw fail(1001, "订单不存在"); });
    }

    String closeAccount(Req r, boolean confirm) {
        String code = r.s("auth_code");
        User u = code.startsWith("AC") ? s.users.get(code.substring(2)) : null;
        String body;
        if (u == null) body = "<h1>请先登录</h1>";
        else if (!confirm) body = "<h1>注销账户</h1><p>账户 " + u.phone + " 注销后，订单、积分、优惠券和钱包余额将无法找回。</p>"
                + "<form method=\"post\"><input type=\"hidden\" name=\"auth_code\" value=\"" + code + "\"><button>确认注销</button></form>";
        else {
            s.users.remove(u.code);
            s.tokens.values().removeIf(x -> x == u);
            body = "<h1>账户已注销</h1>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>注销账户</title></head><body>" + body + "</body></html>";
    }

    /** The seed's partner travel orders (tuniu_orders) of a user, of one type (plane / train). */
    List<JsonObject> tuniuOrders(User u, String type) {
        return filter(objects(s.seedArray("tuniu_orders")), o -> str(o, "phone").equals(u.phone) && str(o, "type").equals(type));
    }

    /** A hotel order's scenic tickets (lmm_order: product_name, goods [{goods_name, price, amount, visit_date}]). */
    Map<String, Object> scenicOrder(Order o) {
        List<Map<String, Object>> products = new ArrayList<>();
        double total = 0;
        String visit = "";
        for (JsonObject g : o.lmm.has("goods") ? objects(o.lmm.getAsJsonArray("goods")) : List.<JsonObject>of()) {
            double price = g.has("price") ? g.get("price").getAsDouble() : 0;
            int amount = g.has("amount") ? g.get("amount").getAsInt() : 1;
            total += price * amount;
            if (visit.isEmpty()) visit = str(g, "visit_date");
            products.add(m("name", str(g, "goods_name"), "amount", String.valueOf(amount), "price", str(g, "price")));
        }
        String price = String.valueOf(Math.round(total));
        return m("order_no", o.code, "order_code", o.code, "status", statusText(o.status), "order_status", o.status,
                "product_name", o.lmm.has("product_name") ? str(o.lmm, "product_name") : str(o.lmm, "name"), "visit_date", visit,
                "url", "", "tel", str(s.hotel(o.hotel), "tel"), "pay_service", m("name", "", "url", ""), "price", price,
                "total_price", price, "products", products, "lmm_order", o.lmm);
    }

    /** Whether dotted version a ("1.2") is below b; an empty or non-numeric a is not. */
    static boolean older(String a, String b) {
        if (!a.matches("\\d+(\\.\\d+)*")) return false;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c < 0;
        }
        return false;
    }
}

// Stands in for the app's hotel backend: the older AQuery API (server/manager/ServiceAccessor.java), flat envelopes,
// backed by the same users, orders, favourites and contacts as the Retrofit API.
package backend;

import static backend.BackendServer.*;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers handlers for the older flat-envelope endpoints on the given BackendServer, and each
 * handler reads and changes the server's shared maps of users, orders, hotels, events and SMS
 * codes. Hotel lists and details, order creation, daily prices and orders are built by NewApi and
 * then reshaped. Several fields are filled with fixed values: alipay and balance are true,
 * promotion_price copies price, and amount and grant_rate are zero. Hotel lists are cut into pages
 * of ten.
 */
@SuppressWarnings("unchecked")
final class OldApi {
    private final BackendServer s;
    private final NewApi n;

    private OldApi(BackendServer s, NewApi n) { this.s = s; this.n = n; }

    static void register(BackendServer s, NewApi n) { new OldApi(s, n).routes(); }

    /** Hotel fields of the old list/detail results. */
    Map<String, Object> hotel(JsonObject h, LocalDate a, LocalDate b, Req r) {
        Map<String, Object> x = n.hotelItem(h, a, b, r);
        x.put("photos", List.of(n.photo(h)));
        x.put("promotion_price", x.get("price"));
        x.put("amount", 0);
        return x;
    }

    Map<String, Object> hotels(Req r, String city, String area) {
        LocalDate[] st = stay(r);
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonObject h : s.hotels.values())
            if ((city.isEmpty() || city.equals(str(h, "city_code"))) && (r.s("brand").isEmpty() || r.s("brand").contains(str(h, "brand")))
                    && (area.isEmpty() || area.equals(str(h, "region")) || n.near(h, area)))
                l.add(hotel(h, st[0], st[1], r));
        return flat("hotels", page(l, r.i("page", 0), 10));
    }

    Map<String, Object> rooms(Req r) {
        JsonObject h = s.hotel(r.s("hotel_code"));
        LocalDate[] st = stay(r);
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonObject rm : objects(h.getAsJsonArray("rooms"))) {
            List<Integer> p = nightly(rm, st[0], st[1]);
            int avg = p.stream().mapToInt(Integer::intValue).sum() / p.size();
            l.add(m("room_name", str(rm, "room_name"), "room_type", str(rm, "room_type"), "amount", s.remain(str(h, "code"), rm, st[0], st[1]),
                    "price", avg, "promotion_price", avg, "has_promotion", false, "activity", ""));
        }
        return flat("rooms", l, "prices", List.of());
    }

    Map<String, Object> order(Order o) {
        Map<String, Object> x = n.orderJson(o);
        x.put("alipay", true);
        x.put("balance", true);
        x.put("can_refund", Set.of("R", "W", "B", "P", "D", "A").contains(o.status));
        x.put("is_promotion", false);
        x.put("grant_rate", 0);
        return x;
    }

    void routes() {
        s.on("GET", "api/landings", r -> flat());
        s.on("GET", "api/latest_v2", r -> flat());
        s.on("GET", "api/splashes", r -> flat("splashes", n.events()));
        s.on("GET", "api/posters", r -> flat("posters", List.of()));
        s.on("GET", "api/user/info", r -> {
            Map<String, Object> u = n.userInfo(s.me(r), r.s("auth_token"));
            Map<String, Object> out = flat();
            out.putAll(u);
            return out;
        });
        s.on("POST", "api/user/login", r -> {
            User u = s.byPhone(r.s("phone"));
            if (u == null || u.pwd == null || !u.pwd.equals(r.s("password"))) throw fail(1097, "账号或密码错误");
            return flat("auth_token", s.login(u), "card_code", u.code);
        });
        s.on("GET", "api/user/check_phone", r -> {
            if (s.byPhone(r.s("phone")) != null) throw fail(1096, "该手机号已注册");
            return flat();
        });
        s.on("POST", "api/user/get_register_code", r -> {
            if (s.byPhone(r.s("phone")) != null) throw fail(1096, "该手机号已注册");
            s.sendSms(r.s("phone"), "signup");
            return flat();
        });
        s.on("POST", "api/user/get_reset_password_code", r -> {
            if (s.byPhone(r.s("phone")) == null) throw fail(1003, "该手机号未注册");
            s.sendSms(r.s("phone"), "reset");
            return flat();
        });
        s.on("GET", "api/user/valid_register_code", r -> { s.checkSms(r.s("phone"), r.s("code"), "signup", "reset"); return flat(); });
        s.on("POST", "api/user/register", r -> {
            if (s.byPhone(r.s("phone")) != null) throw fail(1096, "该手机号已注册");
            if (r.s("password").length() < 6) throw fail(1001, "密码至少6位");
            s.checkSms(r.s("phone"), r.s("code"), "signup");
            s.useSms(r.s("phone"), "signup");
            User u = s.newUser(r.s("phone"));
            u.name = r.s("name");
            u.pwd = r.s("password");
            return flat("auth_token", s.login(u), "card_code", u.code);
        });
        s.on("POST", "api/user/reset_password", r -> {
            User u = s.byPhone(r.s("phone"));
            if (u == null) throw fail(1003, "该手机号未注册");
            s.checkSms(u.phone, r.s("code"), "reset");
            s.useSms(u.phone, "reset");
            u.pwd = r.s("password");
            return flat("auth_token", s.login(u), "card_code", u.code);
        });
        s.on("POST", "api/user/change_password", r -> {
            User u = s.me(r);
            if (u.pwd == null || !u.pwd.equals(r.s("old_password"))) throw fail(1001, "原密码错误");
            if (r.s("new_password").length() < 6) throw fail(1001, "密码至少6位");
            u.pwd = r.s("new_password");
            return flat();
        });
        s.on("POST", "api/user/update_ctf", r -> {
            User u = s.me(r);
            String ctf = r.s("ctf_code").trim().toUpperCase();
            if (!ctf.matches("\\d{17}[\\dX]")) throw fail(1003, "请填写正确的身份证号");
            u.ctf = ctf;
            return flat();
        });
        s.on("POST", "api/user/feedback", r -> {
            User u = s.me(r);
            if (r.s("content").trim().isEmpty()) throw fail(1001, "请填写反馈内容");
            s.feedbacks.add(m("user", u.code, "other", r.s("content")));
            return flat();
        });
        s.on("GET", "api/user/balance", r -> flat("balance", s.me(r).balance));
        s.on("GET", "api/hotel/city_list", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (JsonObject c : s.cities.values())
                l.add(m("city_code", str(c, "code"), "city_name", str(c, "name"), "lat", c.get("lat").getAsDouble(),
                        "lng", c.get("lng").getAsDouble(), "type", c.get("hot").getAsBoolean() ? "hot" : "normal"));
            return flat("cities", l, "version", s.version());
        });
        s.on("GET", "api/hotel/city", r -> hotels(r, r.s("city"), ""));
        s.on("GET", "api/hotel/region", r -> hotels(r, r.s("city"), r.s("region")));
        s.on("GET", "api/hotel/landmark", r -> hotels(r, r.s("city"), r.s("landmark")));
        s.on("GET", "api/hotel/city_activities", r -> {
            JsonObject e = s.events.get(r.s("activity"));
            if (e == null) throw fail(1001, "活动不存在");
            Map<String, Object> out = hotels(r, r.s("city"), "");
            List<String> codes = List.of(str(e, "hotel_codes").split(","));
            out.put("hotels", filter((List<Map<String, Object>>) out.get("hotels"), h -> codes.contains((String) h.get("code"))));
            return out;
        });
        s.on("GET", "api/hotel/promotion_city_list", r -> {
            List<String> codes = new ArrayList<>();
            for (JsonObject e : s.events.values())
                for (String c : str(e, "city_codes").split(",")) if (!c.isEmpty() && !codes.contains(c)) codes.add(c);
            return flat("city_codes", codes);
        });
        s.on("GET", "api/hotel/promotion", r -> {
            List<String> codes = new ArrayList<>();
            for (JsonObject e : s.events.values()) codes.addAll(List.of(str(e, "hotel_codes").split(",")));
            Map<String, Object> out = hotels(r, r.s("city"), "");
            out.put("hotels", filter((List<Map<String, Object>>) out.get("hotels"), h -> codes.contains((String) h.get("code"))));
            out.put("current_time", System.currentTimeMillis());
            out.put("has_promotion", !((List<?>) out.get("hotels")).isEmpty());
            out.put("start_hour", 0);
            return out;
        });
        s.on("GET", "api/hotel/room_detail", this::rooms);
        s.on("GET", "api/hotel/promotion_room_detail", this::rooms);
        s.on("GET", "api/hotel/info_detail", r -> {
            JsonObject h = s.hotel(r.s("hotel_code"));
            LocalDate t = LocalDate.now();
            Map<String, Object> out = flat();
            out.putAll(hotel(h, t, t.plusDays(1), null));
            double avg = h.get("sum_avg").getAsDouble();
            out.putAll(m("desp", str(h, "name"), "content", str(h, "address"), "hotel_msg", List.of(), "comments",
                    s.hotelComments.getOrDefault(str(h, "code"), List.of()), "clean_grade_avg", avg, "service_grade_avg", avg,
                    "shower_grade_avg", avg, "sleep_grade_avg", avg));
            return out;
        });
        s.on("GET", "api/hotel/daily_price", r -> {
            Map<String, Object> d = n.dailyPrices(r);
            List<Map<String, Object>> prices = new ArrayList<>();
            for (Object o : (List<?>) d.get("info")) {
                Map<?, ?> i = (Map<?, ?>) o;
                int p = (Integer) i.get("price");
                prices.add(m("date", i.get("date"), "price", List.of(p, p, p, p)));
            }
            JsonObject h = s.hotel(r.s("hotel_code"));
            return flat("prices", prices, "alipay", true, "balance", true, "brand", str(h, "brand"),
                    "must_pay_now", d.get("must_pay"), "message", "");
        });
        s.on("POST", "api/order/new", r -> {
            Map<String, Object> res = n.createOrder(r);
            Order o = s.orders.get((String) ((Map<?, ?>) res.get("data")).get("order_code"));
            return flat("order_code", o.code, "brand", str(s.hotel(o.hotel), "brand"), "balance", true, "alipay", true,
                    "must_pay_now", o.mustPay, "first_day_price", o.daily.get(0), "message", "", "total_price", o.total);
        });
        s.on("GET", "api/order/all", r -> {
            User u = s.me(r);
            List<Map<String, Object>> l = n.myOrders(u, r.s("kind").equals("useful")).stream().map(this::order).toList();
            return flat("orders", page(l, r.i("page", 0), 10));
        });
        s.on("POST", "api/order/cancel", r -> { n.cancel(n.myOrder(r, r.s("order_code"))); return flat(); });
        s.on("GET", "api/order/check_cancel", r -> {
            Order o = s.orders.get(r.s("order_code"));
            if (o == null) o = s.orders.get(r.s("hotel_code"));
            if (o == null) throw fail(1001, "订单不存在");
            if (!PAYABLE.contains(o.status)) throw fail(1001, "订单" + NewApi.statusText(o.status));
            return flat();
        });
        s.on("GET", "api/order/query", r -> {
            // ServiceAccessor swaps the two arguments, so either parameter may hold the order code.
            Order o = s.orders.get(r.s("order_code"));
            if (o == null) o = s.orders.get(r.s("hotel_code"));
            if (o == null) throw fail(1001, "订单不存在");
            return flat("order_status", o.status);
        });
        s.on("POST", "api/order/pay_balance", r -> {
            User u = s.me(r);
            Order o = n.myOrder(r, r.s("order_code"));
            if (!PAYABLE.contains(o.status)) throw fail(1001, "订单" + NewApi.statusText(o.status));
            if (u.walletPwd == null || !u.walletPwd.equals(r.s("trans_pass"))) throw fail(1001, "钱包密码错误");
            int price = o.pending;
            if (u.balance < price) throw fail(1001, "钱包余额不足");
            u.balance -= price;
            s.walletLog(u, "sub", price, "支付订单" + o.code);
            s.payOrder(o, "wallet", price);
            return flat();
        });
        s.on("GET", "api/hotel/all_activities", r -> flat("activities", n.events()));
        s.on("GET", "api/hotel/activity", r -> {
            JsonObject e = s.events.get(r.s("activity"));
            if (e == null) throw fail(1001, "活动不存在");
            Map<String, Object> out = flat();
            out.putAll(n.event(e));
            return out;
        });
        s.on("GET", "api/collection/all", r -> {
            LocalDate t = LocalDate.now();
            return flat("collections", s.me(r).favs.stream().map(c -> hotel(s.hotel(c), t, t.plusDays(1), null)).toList());
        });
        s.on("GET", "api/contact/all", r -> flat("contacts", s.me(r).contacts));
        s.on("POST", "api/contact/new", r -> {
            User u = s.me(r);
            if (r.s("name").isEmpty() || r.s("phone").isEmpty()) throw fail(1001, "请填写姓名和手机号");
            r.p.put("mobile", r.s("phone"));
            u.contacts.add(NewApi.contact(r, s.nextId("")));
            return flat();
        });
        s.on("POST", "api/contact/destroy", r -> {
            if (!s.me(r).contacts.removeIf(c -> c.get("mobile").equals(r.s("phone")))) throw fail(1001, "联系人不存在");
            return flat();
        });
    }
}

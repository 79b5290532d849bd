// Stand-in for the app's backend: the shop's in-memory state (seeded from seed.json) and the work behind each endpoint.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

class Backend {
    static final long DAY = 86400000L, PAY_LIMIT = 15 * 60000L;

    /** A refusal: becomes {code, msg, data?} in the envelope. */
    static class ApiError extends RuntimeException {
        final int code; final Object data;
        ApiError(int code, String msg, Object data) { super(msg); this.code = code; this.data = data; }
        ApiError(int code, String msg) { this(code, msg, null); }
    }

    // Seeded catalogue
    static class City { String city_id, city_name; }
    static class Area { String live_area_id, live_area_name, city_id, region_id, region_name, store_id; double lon, lat; }
    static class Promo { double limit, minus; String title, t_bg, t_fg, jump = ""; Map<String, String> extra_data = new HashMap<>(); }
    static class Store {
        String store_id, store_name, class_name, store_label, store_notice, store_state, store_grade, start_working, tel, courier_name, courier_mobile;
        int express_fee, store_sales; double order_free_freight, order_min_price, praise_rate; Promo promotion;
    }
    static class Cls { String stc_id, stc_name; int order_goods_limit; List<Cls> children = new ArrayList<>(); }
    static class Good {
        String goods_id, store_id, stc_id, goods_name, goods_image, goods_price, goods_marketprice, goods_unit, goods_desc = "", sell_time = "";
        int goods_storage, goods_min_ordernum, goods_max_ordernum, goods_salenum, month_salenum; double box_num, box_price;
        JsonObject act_flag; JsonArray profit_list;
    }
    static class VoucherT { String id, voucher_title, voucher_desc, voucher_limit, voucher_store_property, pay_form; double voucher_price; int days; boolean register; }
    static class Seed {
        String service_phone, order_tip, evaluate_reward; List<City> cities; List<Area> areas; List<Store> stores; List<Cls> classes;
        List<Good> goods; List<VoucherT> vouchers; List<String> hot_words;
        JsonArray banners, nav, topics, startup_pics, evaluate_goods, evaluate_delivery, cancel_reasons; JsonObject red_pack, redpack, evaluate_tip;
    }

    // Users' state
    static class Address { String address_id = "", true_name = "", mob_phone = "", live_area_id = "", live_area_name = "", address = "", gender = "0", address_type = "0"; }
    static class Voucher { String voucher_id, voucher_code, voucher_title, voucher_desc, voucher_limit, voucher_store_property, pay_form, create_at; double voucher_price; int voucher_state = 1; long start, end; boolean read; }
    static class User { String uid, mobile; List<Address> addresses = new ArrayList<>(); List<Voucher> vouchers = new ArrayList<>(); List<Order> orders = new ArrayList<>(); }
    static class Line { Good g; int num; double price; }
    static class Quote { List<Line> lines = new ArrayList<>(); List<String> problems = new ArrayList<>(); List<Map<String, Object>> subs = new ArrayList<>(); double fee, box, ship, promo, vmoney, amount; Voucher voucher; }
    static class Order {
        String sn, message, expect_time, remark = "", pay_state, comment = "", goods_detail = "", delivery_detail = ""; User user; Store store; Area area; Address addr; Quote q;
        int state, score; long added; boolean evaluated;
    }

    final Seed seed;
    final Map<String, Good> goods = new LinkedHashMap<>();
    final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>(), devices = new HashMap<>();
    final Map<String, Order> orders = new HashMap<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    final Random rnd = new Random();
    int seq = 1000;

    Backend(String seedJson) {
        seed = new Gson().fromJson(seedJson, Seed.class);
        for (Good g : seed.goods) goods.put(g.goods_id, g);
    }

    /** Answers one call: returns the envelope's data or throws ApiError. */
    synchronized Object call(String path, Map<String, String> p) {
        switch (path) {
            case "configure/list": return m("evaluate_goods", seed.evaluate_goods, "evaluate_delivery", seed.evaluate_delivery);
            case "district/city_list": return seed.cities;
            case "startup/pic_list": return startupPics();
            case "user/device": devices.put(p.getOrDefault("device_id", ""), p.getOrDefault("client_id", "")); return m();
            case "user/captcha": return captcha(p.get("mobile"), "1".equals(p.get("is_voice")));
            case "user/login": return login(p);
            case "user/logout": tokens.remove(p.getOrDefault("token", "")); return m();
            case "user/refresh_token": { User u = user(p); String t = UUID.randomUUID().toString().replace("-", ""); tokens.put(t, u); return m("token", t, "uid", u.uid); }
            case "user/me": return profile(user(p));
            case "feedback/submit": return feedback(p);
            case "home": return home(p);
            case "recommend/info": return recommend(p);
            case "search/hot_list": return m("hot", seed.hot_words);
            case "search/goods_list": return searchGoods(p);
            case "store/store_list": return storeList(p.getOrDefault("class_name", ""));
            case "search/live_area_list": return areas(p.get("name"), p.get("city_id"));
            case "suggest/live_area_list": return areas(p.get("name"), p.get("region_id"));
            case "location/near_live_area_city": return near(num(p, "longitude"), num(p, "latitude"));
            case "location/area_change": return areaChange(p);
            case "cart/goods_info": return cart(p);
            case "voucher/list": return voucherList(user(p), page(p));
            case "address/list": return user(p).addresses;
            case "address/add": return addAddress(user(p), p);
            case "address/modify": fill(address(user(p), p.get("address_id")), p, true); return m();
            case "address/del": { User u = user(p); u.addresses.remove(address(u, p.get("address_id"))); return m(); }
            case "address/set_default": { User u = user(p); Address a = address(u, p.get("address_id")); u.addresses.remove(a); u.addresses.add(0, a); return m(); }
            case "order/prepare_order": return prepare(user(p), p);
            case "order/do_order": return doOrder(user(p), p);
            case "order/cancel": return cancel(user(p), p.get("order_sn"), p.getOrDefault("cancel_flag", ""));
            case "order/evaluate": return evaluate(user(p), p);
            case "order/list": return orderList(user(p), page(p));
            case "order/detail": return detail(order(user(p), p.get("order_sn")));
            case "payment/pay_req": return payReq(user(p), p.get("order_sn"), p.getOrDefault("pay_from", ""));
            default: throw new ApiError(404, "没有这个接口：" + path);
        }
    }

    // ---- users, captcha, login ----

    User user(Map<String, String> p) {
        User u = tokens.get(p.getOrDefault("token", ""));
        if (u == null) throw new ApiError(900, "登录已失效，请重新登录");
        return u;
    }

    static String checkMobile(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) throw new ApiError(21, "请输入正确的手机号");
        return mobile;
    }

    Object captcha(String mobile, boolean voice) {
        checkMobile(mobile);
        String code = String.format("%04d", rnd.nextInt(10000));
        captchas.put(mobile, code);
        // The captcha is only printed to standard output. No SMS is sent and no voice call is
        // placed, even though captcha_tip tells the user the code was sent to the phone.
        System.out.println("[sms] " + (voice ? "voice " : "") + "captcha for " + mobile + ": " + code);
        return m("phone", mobile, "is_voice", voice ? 1 : 0, "captcha_tip",
                voice ? "请留意来电，语音将播报验证码" : "验证码已发送至" + mobile.substring(0, 3) + "****" + mobile.substring(7));
    }

    Object login(Map<String, String> p) {
        String mobile = checkMobile(p.get("mobile"));
        String code = p.getOrDefault("authcode", p.getOrDefault("captcha", ""));
        if (code.isEmpty() || !code.equals(captchas.get(mobile))) throw new ApiError(20, "验证码错误，请重新输入");
        captchas.remove(mobile);
        User u = users.get(mobile);
        if (u == null) {
            u = new User(); u.uid = String.valueOf(10000 + users.size()); u.mobile = mobile; users.put(mobile, u);
            for (VoucherT t : seed.vouchers) if (t.register) grant(u, t);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return m("token", token, "uid", u.uid, "profile", profile(u));
    }

    Map<String, Object> profile(User u) {
        int usable = 0, unread = 0;
        for (Voucher v : vouchers(u)) { if (v.voucher_state == 1) usable++; if (!v.read) unread++; }
        return m("uid", u.uid, "mobile", u.mobile, "realname", "", "avatar", "", "red_pack", seed.red_pack,
                "voucher", m("count", "" + usable, "unread", "" + unread));
    }

    Object feedback(Map<String, String> p) {
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty()) throw new ApiError(1, "请填写反馈内容");
        User u = tokens.get(p.getOrDefault("token", ""));
        feedback.add(Map.of("uid", u == null ? "" : u.uid, "device_id", p.getOrDefault("device_id", ""), "content", content));
        return m();
    }

    Object startupPics() {
        long now = System.currentTimeMillis() / 1000;
        List<JsonElement> out = new ArrayList<>();
        for (JsonElement e : seed.startup_pics) if (e.getAsJsonObject().get("end_date").getAsLong() >= now) out.add(e);
        return out;
    }

    // ---- vouchers ----

    void grant(User u, VoucherT t) {
        Voucher v = new Voucher();
        v.voucher_id = String.valueOf(++seq); v.voucher_code = String.format("%012d", Math.abs(rnd.nextLong()) % 1000000000000L);
        v.voucher_title = t.voucher_title; v.voucher_desc = t.voucher_desc; v.voucher_price = t.voucher_price; v.voucher_limit = t.voucher_limit;
        v.voucher_store_property = t.voucher_store_property; v.pay_form = t.pay_form;
        v.start = System.currentTimeMillis(); v.end = v.start + t.days * DAY; v.create_at = fmt("yyyy-MM-dd HH:mm", v.start);
        u.vouchers.add(0, v);
    }

    List<Voucher> vouchers(User u) {
        long now = System.currentTimeMillis();
        for (Voucher v : u.vouchers) if (v.voucher_state == 1 && now > v.end) v.voucher_state = 3;
        return u.vouchers;
    }

    static Map<String, Object> voucher(Voucher v, boolean canUse) {
        String[] desc = {"", "未使用", "已使用", "已过期", "已回收"};
        return m("voucher_id", v.voucher_id, "voucher_code", v.voucher_code, "voucher_title", v.voucher_title, "voucher_desc", v.voucher_desc,
                "voucher_price", v.voucher_price, "voucher_limit", v.voucher_limit, "voucher_store_property", v.voucher_store_property,
                "voucher_start_date", fmt("yyyy-MM-dd", v.start), "voucher_end_date", fmt("yyyy-MM-dd", v.end), "pay_form", v.pay_form,
                "voucher_state", v.voucher_state, "state_desc", desc[v.voucher_state], "can_use", canUse ? "1" : "0", "create_at", v.create_at);
    }

    Object voucherList(User u, int page) {
        List<Voucher> all = vouchers(u);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Voucher v : slice(all, page, 10)) { v.read = true; list.add(voucher(v, v.voucher_state == 1)); }
        return m("list", list, "is_end", page * 10 >= all.size() ? 1 : 0);
    }

    // ---- areas and location ----

    Area area(String id) {
        for (Area a : seed.areas) if (a.live_area_id.equals(id)) return a;
        return null;
    }

    Store store(String id) {
        for (Store s : seed.stores) if (s.store_id.equals(id)) return s;
        return null;
    }

    City city(String id) {
        for (City c : seed.cities) if (c.city_id.equals(id)) return c;
        return new City();
    }

    Map<String, Object> areaInfo(Area a, Double dist) {
        return m("live_area_id", a.live_area_id, "live_area_name", a.live_area_name, "city_name", city(a.city_id).city_name,
                "region_id", a.region_id, "region_name", a.region_name,
                "accurate", dist == null ? "" : dist <= 1000 ? "1" : "0", "distance", dist == null ? "" : distText(dist));
    }

    /** Areas whose name holds the keyword, within a city or district (either id matches). */
    Object areas(String name, String place) {
        List<Map<String, Object>> out = new ArrayList<>();
        String key = name == null ? "" : name.trim();
        for (Area a : seed.areas) {
            boolean inPlace = place == null || place.isEmpty() || place.equals(a.city_id) || place.equals(a.region_id);
            if (inPlace && (a.live_area_name.contains(key) || a.region_name.contains(key))) out.add(areaInfo(a, null));
        }
        return out;
    }

    static double dist(Area a, double lon, double lat) {
        double r = Math.PI / 180, dLat = (a.lat - lat) * r, dLon = (a.lon - lon) * r;
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat * r) * Math.cos(a.lat * r) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static String distText(double d) { return d < 1000 ? Math.round(d) + "m" : String.format(Locale.US, "%.1fkm", d / 1000); }

    List<Area> byDistance(double lon, double lat) {
        List<Area> list = new ArrayList<>(seed.areas);
        list.sort(Comparator.comparingDouble(a -> dist(a, lon, lat)));
        return list;
    }

    /** Areas within 5 km, nearest first, and the city of the nearest area (if within 100 km). */
    Object near(double lon, double lat) {
        if (Math.abs(lon) > 180 || Math.abs(lat) > 90) throw new ApiError(1, "坐标无效");
        List<Map<String, Object>> list = new ArrayList<>();
        List<Area> sorted = byDistance(lon, lat);
        for (Area a : sorted) if (dist(a, lon, lat) <= 5000 && list.size() < 10) list.add(areaInfo(a, dist(a, lon, lat)));
        City c = !sorted.isEmpty() && dist(sorted.get(0), lon, lat) <= 100000 ? city(sorted.get(0).city_id) : new City();
        return m("list", list, "city_info", m("city_id", c.city_id == null ? "" : c.city_id, "city_name", c.city_name == null ? "" : c.city_name));
    }

    /** Flat answer: is the device more than 3 km from the chosen area? */
    Object areaChange(Map<String, String> p) {
        double lon = num(p, "longitude"), lat = num(p, "latitude");
        Area a = area(p.getOrDefault("live_area_id", ""));
        if (a == null) throw new ApiError(1, "小区不存在");
        double d = dist(a, lon, lat);
        if (d <= 3000) return m("is_change", 0, "desc", "");
        Area n = byDistance(lon, lat).get(0);
        String desc = "您当前位置距离「" + a.live_area_name + "」约" + distText(d)
                + (n != a && dist(n, lon, lat) <= 5000 ? "，附近的「" + n.live_area_name + "」也有店铺为您服务" : "") + "，是否更换收货地址？";
        return m("is_change", 1, "desc", desc);
    }

    // ---- catalogue ----

    static String stateDesc(String state) {
        switch (state) { case "0": return "已打烊"; case "3": return "休息中"; case "15": return "接受预订"; default: return "营业中"; }
    }

    Map<String, Object> shop(Store s) {
        List<Map<String, Object>> acts = new ArrayList<>();
        if (s.promotion != null) acts.add(m("image", "${base}img/act-minus.png", "show", promoText(s.promotion), "type", "1"));
        return m("store_id", s.store_id, "store_name", s.store_name, "store_label", s.store_label, "store_notice", s.store_notice,
                "store_state", s.store_state, "store_grade", s.store_grade, "express_fee", s.express_fee, "order_min_price", s.order_min_price,
                "store_sales", s.store_sales, "praise_rate", s.praise_rate, "activities", acts, "state_desc", stateDesc(s.store_state),
                "start_working", s.start_working, "delivery", 1);
    }

    /** The stores of one store class (ShopClass.name), as data.store_list. */
    Object storeList(String className) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store s : seed.stores) if (className.equals(s.class_name)) list.add(shop(s));
        return m("store_list", list);
    }

    static String promoText(Promo pr) { return "满" + trim(pr.limit) + "减" + trim(pr.minus); }

    static boolean onSale(Good g) {
        if (g.sell_time == null || !g.sell_time.contains("-")) return true;
        String now = fmt("HH:mm", System.currentTimeMillis());
        String[] t = g.sell_time.split("-");
        return now.compareTo(t[0]) >= 0 && now.compareTo(t[1]) < 0;
    }

    Map<String, Object> good(Good g, int num, int selected) {
        Object flag = g.act_flag != null ? g.act_flag : m("t_bg", "#f14f51", "t_fg", "#ffffff", "title", "", "content", "");
        return m("goods_id", g.goods_id, "goods_name", g.goods_name, "goods_image", g.goods_image, "goods_image_big", g.goods_image,
                "goods_marketprice", g.goods_marketprice, "goods_price", g.goods_price, "is_free", 0, "act_flag", flag,
                "profit_list", g.profit_list != null ? g.profit_list : new JsonArray(), "goods_salenum", "" + g.goods_salenum,
                "month_salenum", "" + g.month_salenum, "box_num", g.box_num, "box_price", g.box_price,
                "goods_min_ordernum", g.goods_min_ordernum, "goods_max_ordernum", g.goods_max_ordernum, "stc_id", g.stc_id,
                "store_id", g.store_id, "store_name", store(g.store_id).store_name, "goods_storage", g.goods_storage,
                "goods_unit", g.goods_unit, "goods_desc", g.goods_desc, "goods_num", num, "goods_state", onSale(g) ? 0 : 100,
                "sell_time", g.sell_time, "selected", selected);
    }

    List<Map<String, Object>> goodsOf(Store s, String stcId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Good g : goods.values()) if (g.store_id.equals(s.store_id) && g.stc_id.equals(stcId)) out.add(good(g, 0, 1));
        return out;
    }

    Cls cls(String stcId) {
        for (Cls c : seed.classes) {
            if (c.stc_id.equals(stcId)) return c;
            for (Cls k : c.children) if (k.stc_id.equals(stcId)) return k;
        }
        return null;
    }

    static Map<String, Object> clsMap(Cls c, String parent, String level) {
        return m("stc_id", c.stc_id, "stc_name", c.stc_name, "stc_parent_id", parent, "level", level, "stc_state", "1",
                "order_goods_limit", c.order_goods_limit, "goodsGroupIndex", -1, "goods_list", new ArrayList<>(), "children", new ArrayList<>());
    }

    /**
     * The store's class tree (only classes holding its goods) and one goods group per leaf class,
     * with the indexes that tie the class list and the goods list together.
     */
    List<List<Map<String, Object>>> catalogue(Store s) {
        List<Map<String, Object>> tree = new ArrayList<>(), groups = new ArrayList<>();
        for (Cls c : seed.classes) {
            Map<String, Object> top = clsMap(c, "0", "1");
            List<Object> kids = new ArrayList<>();
            for (Cls k : c.children) {
                List<Map<String, Object>> gl = goodsOf(s, k.stc_id);
                if (gl.isEmpty()) continue;
                Map<String, Object> km = clsMap(k, c.stc_id, "2");
                km.put("goodsGroupIndex", groups.size());
                groups.add(m("stc_id", k.stc_id, "stc_name", k.stc_name, "listview_group_index", tree.size(),
                        "listview_child_index", kids.size(), "indexClassListView", tree.size() + 1 + kids.size(), "goods_list", gl));
                kids.add(km);
            }
            if (c.children.isEmpty()) {
                List<Map<String, Object>> gl = goodsOf(s, c.stc_id);
                if (gl.isEmpty()) continue;
                top.put("goodsGroupIndex", groups.size());
                groups.add(m("stc_id", c.stc_id, "stc_name", c.stc_name, "listview_group_index", tree.size(),
                        "listview_child_index", -1, "indexClassListView", tree.size(), "goods_list", gl));
            } else if (kids.isEmpty()) continue;
            top.put("children", kids);
            tree.add(top);
        }
        return List.of(tree, groups);
    }

    /** The store serving the chosen live area; a closed store answers code 10. */
    Store areaStore(Map<String, String> p) {
        Area a = area(p.getOrDefault("live_area_id", ""));
        if (a == null) throw new ApiError(12, "请先选择您所在的小区");
        Store s = store(a.store_id);
        if ("0".equals(s.store_state)) throw new ApiError(10, "「" + s.store_name + "」已打烊：" + s.store_notice);
        return s;
    }

    Object home(Map<String, String> p) {
        Store s = areaStore(p);
        List<List<Map<String, Object>>> cat = catalogue(s);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < cat.get(0).size(); i++) {
            Map<String, Object> c = cat.get(0).get(i);
            List<Object> gl = new ArrayList<>();
            for (Map<String, Object> grp : cat.get(1))
                if ((int) grp.get("listview_group_index") == i) for (Object g : (List<?>) grp.get("goods_list")) if (gl.size() < 6) gl.add(g);
            rows.add(m("stc_id", c.get("stc_id"), "stc_name", c.get("stc_name"), "stc_parent_id", "0", "level", "1", "stc_state", "1",
                    "order_goods_limit", c.get("order_goods_limit"), "goodsGroupIndex", -1, "goods_list", gl, "children", new ArrayList<>()));
        }
        return m("banner_list", seed.banners, "goods_list", rows, "store", shop(s), "nav_list", seed.nav, "topic_list", seed.topics,
                "cate_list", cat.get(0));
    }

    Object recommend(Map<String, String> p) {
        Store s = areaStore(p);
        List<List<Map<String, Object>>> cat = catalogue(s);
        return m("store", shop(s), "goods_list", cat.get(0), "all_goods_list", cat.get(1), "banner_list", seed.banners);
    }

    Object searchGoods(Map<String, String> p) {
        Store s = store(p.getOrDefault("store_id", ""));
        if (s == null && area(p.getOrDefault("live_area_id", "")) != null) s = store(area(p.get("live_area_id")).store_id);
        String key = p.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<Good> hits = new ArrayList<>();
        for (Good g : goods.values()) {
            Cls c = cls(g.stc_id);
            String text = (g.goods_name + " " + g.goods_desc + " " + (c == null ? "" : c.stc_name)).toLowerCase(Locale.ROOT);
            if ((s == null || g.store_id.equals(s.store_id)) && text.contains(key)) hits.add(g);
        }
        int page = page(p);
        List<Map<String, Object>> list = new ArrayList<>();
        // Pages of 3, so the small seed catalogue gives searches of more than one page.
        for (Good g : slice(hits, page, 3)) list.add(good(g, 0, 1));
        return m("list", list, "is_end", page * 3 >= hits.size() ? 1 : 0);
    }

    // ---- cart and quotes ----

    /** Prices the local cart: one CartInfo per store, with the store's promotion applied to the selected goods. */
    Object cart(Map<String, String> p) {
        Map<String, List<Map<String, Object>>> perStore = new LinkedHashMap<>();
        Map<String, Double> amounts = new HashMap<>();
        String first = p.getOrDefault("store_id", "");
        if (store(first) != null) perStore.put(first, new ArrayList<>());
        for (JsonElement e : array(p.get("goods_ids"))) {
            JsonObject o = e.getAsJsonObject();
            Good g = goods.get(str(o, "goods_id"));
            if (g == null) continue;
            int num = Math.max(1, o.has("goods_num") ? o.get("goods_num").getAsInt() : 1);
            int sel = o.has("selected") ? o.get("selected").getAsInt() : 1;
            if (g.goods_storage <= 0 || !onSale(g)) sel = 0;
            perStore.computeIfAbsent(g.store_id, k -> new ArrayList<>()).add(good(g, num, sel));
            if (sel == 1) amounts.merge(g.store_id, Double.parseDouble(g.goods_price) * num, Double::sum);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : perStore.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            Store s = store(e.getKey());
            double amount = round(amounts.getOrDefault(s.store_id, 0.0));
            Map<String, Object> group;
            if (s.promotion != null) {
                Promo pr = s.promotion;
                String sub = amount >= pr.limit ? "已减" + trim(pr.minus) + "元" : "还差" + trim(round(pr.limit - amount)) + "元";
                group = m("group_type", 1, "t_bg", pr.t_bg, "t_fg", pr.t_fg, "title", pr.title, "content", promoText(pr), "sub_txt", sub,
                        "jump", pr.jump, "extra_data", pr.extra_data, "goods_list", e.getValue());
            } else {
                group = m("group_type", 0, "t_bg", "#f14f51", "t_fg", "#ffffff", "title", "", "content", "", "sub_txt", "",
                        "jump", "", "extra_data", m(), "goods_list", e.getValue());
            }
            String tip = s.order_free_freight > 0 ? "满" + trim(s.order_free_freight) + "元免配送费，" + trim(s.order_min_price) + "元起送"
                    : "配送费" + s.express_fee + "元";
            out.add(m("store_id", s.store_id, "store_name", s.store_name, "express_fee", s.express_fee, "order_free_freight", s.order_free_freight,
                    "store_state", s.store_state, "cart_express_tip", tip, "cart_name", s.store_name, "amount", amount, "promotion_group", List.of(group)));
        }
        return out;
    }

    /** Totals for goods_list ([{goods_id, num}]) in store s: checks stock, sale time and limits, then box fee, promotion, voucher, shipping. */
    Quote quote(User u, Store s, String goodsList, String voucherId, boolean online) {
        Quote q = new Quote();
        Map<String, Integer> perClass = new HashMap<>();
        for (JsonElement e : array(goodsList)) {
            JsonObject o = e.getAsJsonObject();
            Good g = goods.get(str(o, "goods_id"));
            int num = o.has("num") ? o.get("num").getAsInt() : o.has("goods_num") ? o.get("goods_num").getAsInt() : 0;
            if (num <= 0) continue;
            Cls c = g == null ? null : cls(g.stc_id);
            String problem = null;
            if (g == null || !g.store_id.equals(s.store_id)) problem = "有商品已下架";
            else if (!onSale(g)) problem = g.goods_name + "仅在" + g.sell_time + "售卖";
            else if (g.goods_storage < num) problem = g.goods_name + (g.goods_storage == 0 ? "已售完" : "库存仅剩" + g.goods_storage + g.goods_unit);
            else if (g.goods_max_ordernum > 0 && num > g.goods_max_ordernum) problem = g.goods_name + "限购" + g.goods_max_ordernum + "件";
            else if (g.goods_min_ordernum > 0 && num < g.goods_min_ordernum) problem = g.goods_name + g.goods_min_ordernum + "件起售";
            else if (c != null && c.order_goods_limit > 0 && perClass.getOrDefault(c.stc_id, 0) >= c.order_goods_limit)
                problem = "「" + c.stc_name + "」每单最多选择" + c.order_goods_limit + "种商品";
            if (problem != null) { q.problems.add(problem); continue; }
            if (c != null) perClass.merge(c.stc_id, 1, Integer::sum);
            Line l = new Line(); l.g = g; l.num = num; l.price = Double.parseDouble(g.goods_price);
            q.lines.add(l);
            q.fee += l.price * num;
        }
        Map<String, Double> boxes = new LinkedHashMap<>();   // boxes are shared within a class at one box price
        for (Line l : q.lines) if (l.g.box_price > 0) boxes.merge(l.g.stc_id + "@" + l.g.box_price, l.g.box_num * l.num, Double::sum);
        for (Map.Entry<String, Double> b : boxes.entrySet()) q.box += Math.ceil(b.getValue()) * Double.parseDouble(b.getKey().split("@")[1]);
        if (s.promotion != null && q.fee >= s.promotion.limit) {
            q.promo = s.promotion.minus;
            q.subs.add(m("name", s.promotion.title + "（" + promoText(s.promotion) + "）", "money", money(q.promo)));
        }
        boolean auto = voucherId == null || voucherId.equals("0");
        for (Voucher v : vouchers(u)) {
            if (!usable(v, q.fee, online)) continue;
            if (auto ? (q.voucher == null || v.voucher_price > q.voucher.voucher_price) : v.voucher_id.equals(voucherId)) q.voucher = v;
        }
        if (q.voucher != null) {
            q.vmoney = q.voucher.voucher_price;
            q.subs.add(m("name", "代金券", "money", money(q.vmoney)));
        }
        q.ship = q.lines.isEmpty() || (s.order_free_freight > 0 && q.fee >= s.order_free_freight) ? 0 : s.express_fee;
        q.fee = round(q.fee);
        q.amount = round(Math.max(0, q.fee + q.box + q.ship - q.promo - q.vmoney));
        return q;
    }

    static boolean usable(Voucher v, double fee, boolean online) {
        return v.voucher_state == 1 && fee > 0 && fee >= Double.parseDouble(v.voucher_limit) && (online || "0".equals(v.pay_form));
    }

    /** Delivery choices from now: today's remaining hourly slots (and "立即配送" when open), then tomorrow's. */
    List<Map<String, Object>> expressTimes(Store s) {
        List<Map<String, Object>> days = new ArrayList<>();
        long now = System.currentTimeMillis();
        int hour = Integer.parseInt(fmt("HH", now));
        for (int d = 0; d < 2; d++) {
            List<String> times = new ArrayList<>();
            if (d == 0 && "10".equals(s.store_state) && hour >= 8 && hour < 21) times.add("立即配送");
            for (int h = d == 0 ? Math.max(9, hour + 1) : 9; h < 21; h++) times.add(String.format("%02d:00-%02d:00", h, h + 1));
            if (!times.isEmpty()) days.add(m("day", d == 0 ? "今天" : "明天", "date", fmt("yyyy-MM-dd", now + d * DAY), "times", times));
        }
        return days;
    }

    Object prepare(User u, Map<String, String> p) {
        Store s = store(p.getOrDefault("store_id", ""));
        if (s == null) throw new ApiError(1, "店铺不存在");
        Quote q = quote(u, s, p.get("goods_list"), p.get("voucher_id"), true);
        String tip = ""; int action = 0;
        if ("0".equals(s.store_state) || "3".equals(s.store_state)) { tip = "「" + s.store_name + "」" + stateDesc(s.store_state) + "，暂不接单"; action = 1; }
        else if (q.lines.isEmpty()) { tip = "所选商品暂时都无法购买" + (q.problems.isEmpty() ? "" : "：" + String.join("；", q.problems)); action = 1; }
        else if (q.fee < s.order_min_price) { tip = trim(s.order_min_price) + "元起送，还差" + trim(round(s.order_min_price - q.fee)) + "元"; action = 1; }
        else if (!q.problems.isEmpty()) { tip = String.join("；", q.problems) + "，已从订单中移除"; action = 2; }
        List<Map<String, Object>> lines = new ArrayList<>(), list = new ArrayList<>();
        for (Line l : q.lines) lines.add(good(l.g, l.num, 1));
        int usable = 0;
        for (Voucher v : vouchers(u)) if (v.voucher_state == 1) {
            boolean can = usable(v, q.fee, true);
            if (can) usable++;
            list.add(voucher(v, can));
        }
        return m("address", u.addresses.isEmpty() ? new Address() : u.addresses.get(0), "box_fee", q.box, "shipping_fee", money(q.ship),
                "order_fee", money(q.fee), "order_amount", money(q.amount), "sub_amount", q.promo + q.vmoney > 0 ? money(q.promo + q.vmoney) : "",
                "voucher_id", q.voucher == null ? "" : q.voucher.voucher_id, "goods_list", lines, "subs", q.subs, "express_times", expressTimes(s),
                "voucher_list", list, "can_use_voucher", usable > 0 ? "1" : "0", "voucher_tips", usable > 0 ? usable + "张代金券可用" : "暂无可用代金券",
                "voucher_use_tips", usable > 0 ? "" : "暂无可用代金券", "exception", m("tip", tip, "action", action),
                "need_reserve", "15".equals(s.store_state) ? "1" : "0",
                "act_tip", s.promotion == null ? "" : promoText(s.promotion) + "可与代金券同时使用");
    }

    Object doOrder(User u, Map<String, String> p) {
        Store s = store(p.getOrDefault("store_id", ""));
        if (s == null) throw new ApiError(1, "店铺不存在");
        if ("0".equals(s.store_state) || "3".equals(s.store_state)) throw new ApiError(330, "「" + s.store_name + "」" + stateDesc(s.store_state) + "，暂不接单");
        boolean online = "1".equals(p.get("payment"));
        String vid = p.getOrDefault("voucher_id", "");
        Quote q = quote(u, s, p.get("goods_list"), vid.isEmpty() ? "-1" : vid, online);
        if (!q.problems.isEmpty()) throw new ApiError(1, String.join("；", q.problems));
        if (q.lines.isEmpty()) throw new ApiError(1, "请选择要购买的商品");
        if (q.fee < s.order_min_price) throw new ApiError(2, trim(s.order_min_price) + "元起送，还差" + trim(round(s.order_min_price - q.fee)) + "元");
        boolean saved = !p.getOrDefault("address_id", "").isEmpty();
        Address addr = saved ? address(u, p.get("address_id")) : fill(new Address(), p, false);
        Area a = area(addr.live_area_id);
        if (a == null) throw new ApiError(1, "请选择收货小区");
        if (!a.store_id.equals(s.store_id) && !"1".equals(p.get("force_submit")))
            throw new ApiError(300, "收货小区「" + a.live_area_name + "」不在「" + s.store_name + "」的配送范围内，确定继续下单吗？");
        String when = p.getOrDefault("expect_time", "");
        boolean offered = false;
        for (Map<String, Object> d : expressTimes(s)) for (Object t : (List<?>) d.get("times"))
            if (when.equals(t) && "立即配送".equals(t) || when.equals(d.get("date") + " " + t)) offered = true;
        if (!offered) throw new ApiError(320, "配送时间已过期，请重新选择");
        if (!saved) { addr.address_id = String.valueOf(++seq); u.addresses.add(addr); }   // a typed address is kept for next time
        Order o = new Order();
        o.sn = fmt("yyyyMMddHHmmss", System.currentTimeMillis()) + (++seq);
        o.user = u; o.store = s; o.area = a; o.addr = addr; o.q = q; o.expect_time = when; o.message = p.getOrDefault("order_message", "");
        o.added = System.currentTimeMillis(); o.state = online ? 10 : 20; o.pay_state = online ? "1" : "0";
        for (Line l : q.lines) { l.g.goods_storage -= l.num; l.g.goods_salenum += l.num; l.g.month_salenum += l.num; }
        if (q.voucher != null) q.voucher.voucher_state = 2;
        u.orders.add(0, o); orders.put(o.sn, o);
        return detail(o);
    }

    // ---- orders ----

    Order order(User u, String sn) {
        Order o = orders.get(sn == null ? "" : sn);
        if (o == null || o.user != u) throw new ApiError(40, "订单不存在");
        if (o.state == 10 && System.currentTimeMillis() - o.added > PAY_LIMIT) close(o, "超时未支付，订单已自动取消");
        return o;
    }

    void close(Order o, String remark) {
        for (Line l : o.q.lines) { l.g.goods_storage += l.num; l.g.goods_salenum -= l.num; l.g.month_salenum -= l.num; }
        if (o.q.voucher != null && o.q.voucher.voucher_state == 2) o.q.voucher.voucher_state = System.currentTimeMillis() > o.q.voucher.end ? 3 : 1;
        if ("1".equals(o.pay_state)) o.pay_state = "0";
        o.state = 0; o.remark = remark;
    }

    Object cancel(User u, String sn, String flag) {
        Order o = order(u, sn);
        if (o.state == 30) throw new ApiError(10, "订单配送中，请联系商家取消",
                m("tel", o.store.tel, "tip", "订单正在配送中，如需取消请致电「" + o.store.store_name + "」"));
        if (o.state != 10 && o.state != 20 && o.state != 25) throw new ApiError(11, o.state == 0 ? "订单已取消" : "订单已完成，无法取消");
        String reason = "";
        for (JsonElement r : seed.cancel_reasons) if (r.getAsJsonArray().get(0).getAsString().equals(flag)) reason = "：" + r.getAsJsonArray().get(1).getAsString();
        close(o, "您已取消订单" + reason + ("2".equals(o.pay_state) ? "，款项将原路退回" : ""));
        return m();
    }

    Object evaluate(User u, Map<String, String> p) {
        Order o = order(u, p.get("order_sn"));
        if (o.state != 40) throw new ApiError(1, "订单完成后才能评价");
        if (o.evaluated) throw new ApiError(1, "该订单已评价");
        int score;
        try { score = Integer.parseInt(p.getOrDefault("service_score", "")); } catch (NumberFormatException e) { score = 0; }
        if (score < 1 || score > 5) throw new ApiError(1, "请为本次服务评分");
        o.evaluated = true; o.score = score; o.comment = p.getOrDefault("comment", "");
        o.goods_detail = p.getOrDefault("goods_detail", ""); o.delivery_detail = p.getOrDefault("delivery_detail", "");
        for (VoucherT t : seed.vouchers) if (t.id.equals(seed.evaluate_reward)) grant(u, t);
        return m();
    }

    /** The store's and the payment gateway's side: moves an order one step on (10 paid → 20 → 25 → 30 → 40). */
    synchronized int advance(String sn) {
        Order o = orders.get(sn);
        if (o == null || o.state == 0 || o.state == 40) throw new IllegalStateException("order cannot advance: " + sn);
        if (o.state == 10) { o.pay_state = "2"; o.state = 20; }
        else o.state = o.state == 20 ? 25 : o.state == 25 ? 30 : 40;
        return o.state;
    }

    Object orderList(User u, int page) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Order o : slice(u.orders, page, 10)) {
            order(u, o.sn);
            List<Map<String, Object>> gl = new ArrayList<>();
            for (Line l : o.q.lines)
                gl.add(m("order_id", o.sn, "goods_id", l.g.goods_id, "goods_name", l.g.goods_name, "goods_image", l.g.goods_image, "goods_num", "" + l.num));
            list.add(m("order_sn", o.sn, "add_time", fmt("yyyy-MM-dd HH:mm", o.added), "order_state", o.state, "order_amount", money(o.q.amount),
                    "state_desc", STATE_DESC.get(o.state), "evaluation_state", o.evaluated ? "1" : "0", "goods_list", gl, "pay_state", o.pay_state,
                    "user_payable", money(o.q.amount), "evaluate_tip", seed.evaluate_tip, "pay_limit_tip", payTip(o)));
        }
        return m("list", list, "order_tip", seed.order_tip, "has_more", page * 10 < u.orders.size() ? 1 : 0);
    }

    static final Map<Integer, String> STATE_DESC = Map.of(0, "已取消", 10, "待支付", 20, "待确认", 25, "已确认", 30, "配送中", 40, "已完成");
    static final Map<Integer, String> STATE_REMARK = Map.of(10, "请尽快完成支付，超时订单将自动取消", 20, "等待商家确认订单",
            25, "商家已确认，正在备货", 30, "配送员正在送货，请保持电话畅通", 40, "订单已完成，感谢您的惠顾");

    static String payTip(Order o) {
        if (o.state != 10) return "";
        long left = (o.added + PAY_LIMIT - System.currentTimeMillis() + 59999) / 60000;
        return "请在" + Math.max(1, left) + "分钟内完成支付";
    }

    Map<String, Object> detail(Order o) {
        List<Map<String, Object>> gl = new ArrayList<>();
        for (Line l : o.q.lines) { Map<String, Object> g = good(l.g, l.num, 1); g.put("goods_price", money(l.price)); gl.add(g); }
        Address a = o.addr;
        boolean delivering = o.state == 30 || o.state == 40;
        return m("goods_list", gl, "store_id", o.store.store_id, "store_name", o.store.store_name, "order_sn", o.sn,
                "order_amount", money(o.q.amount), "order_fee", money(o.q.fee), "order_message", o.message, "box_fee", o.q.box,
                "shipping_fee", money(o.q.ship), "add_time", fmt("yyyy-MM-dd HH:mm", o.added), "expect_time", o.expect_time,
                "order_state", o.state, "state_desc", STATE_DESC.get(o.state), "state_remark", o.state == 0 ? o.remark : STATE_REMARK.get(o.state),
                "receiver_address", a, "location", m("live_area_id", o.area.live_area_id, "live_area_name", o.area.live_area_name, "region_id", o.area.region_id),
                "subs", o.q.subs, "service_phone", seed.service_phone,
                "delivery_info", m("mobile", delivering ? o.store.courier_mobile : "", "realname", delivering ? o.store.courier_name : ""),
                "evaluation_info", m("service_score", o.score, "comment", o.comment), "evaluation_state", o.evaluated ? "1" : "0",
                "pay_state", o.pay_state, "can_online_pay", "1".equals(o.pay_state) ? "1" : "0", "user_payable", money(o.q.amount),
                "can_cancel", o.state == 10 || o.state == 20 || o.state == 25 ? "1" : "0",
                "cancel_tip", m("tel", o.store.tel, "tip", "如需取消请联系「" + o.store.store_name + "」"),
                "evaluate_tip", seed.evaluate_tip, "pay_limit_tip", payTip(o), "cancel_reasons", seed.cancel_reasons,
                "has_redpack", o.state >= 20 && seed.redpack != null ? 1 : 0, "redpack_info", seed.redpack);
    }

    // ---- payment ----

    /** Prepay parameters for an order still awaiting online payment: WeChat fields (pay_from 1) or an Alipay order string (2). */
    Object payReq(User u, String sn, String from) {
        Order o = order(u, sn);
        if (o.state == 0) throw new ApiError(41, "订单已取消，无法支付");
        if ("2".equals(o.pay_state)) throw new ApiError(42, "订单已支付");
        if (!"1".equals(o.pay_state)) throw new ApiError(43, "该订单为货到付款，无需在线支付");
        String total = money(o.q.amount), nonce = UUID.randomUUID().toString().replace("-", "");
        if ("1".equals(from)) {
            Map<String, Object> w = m("appid", "wxstub0000000000", "partnerid", "1900000000", "prepayid", "wx" + o.sn + nonce.substring(0, 8),
                    "packageValue", "Sign=WXPay", "noncestr", nonce, "timestamp", "" + System.currentTimeMillis() / 1000);
            // The sign is the upper-case MD5 of the map's toString with "&total=" appended. That
            // differs from WeChat Pay's own signature, which covers the key=value pairs sorted by
            // key and ends with the merchant key.
            w.put("sign", md5(w.toString() + "&total=" + total).toUpperCase(Locale.ROOT));
            return m("params", w);
        }
        if ("2".equals(from)) {
            String info = "partner=\"2088000000000000\"&seller_id=\"pay@stub.local\"&out_trade_no=\"" + o.sn + "\"&subject=\"" + o.store.store_name
                    + "订单\"&body=\"" + o.q.lines.size() + "种商品\"&total_fee=\"" + total + "\"&service=\"mobile.securitypay.pay\""
                    + "&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"15m\"";
            return m("params", info + "&sign=\"" + md5(info) + "\"&sign_type=\"MD5\"");
        }
        throw new ApiError(44, "不支持的支付方式");
    }

    // ---- addresses ----

    Address address(User u, String id) {
        for (Address a : u.addresses) if (a.address_id.equals(id)) return a;
        throw new ApiError(1, "地址不存在");
    }

    static Address fill(Address a, Map<String, String> p, boolean keepOld) {
        String[] keys = {"true_name", "mob_phone", "live_area_id", "live_area_name", "address", "gender", "address_type"};
        String[] vals = new String[keys.length];
        String[] old = {a.true_name, a.mob_phone, a.live_area_id, a.live_area_name, a.address, a.gender, a.address_type};
        for (int i = 0; i < keys.length; i++) vals[i] = p.containsKey(keys[i]) || !keepOld ? p.getOrDefault(keys[i], "").trim() : old[i];
        if (vals[0].isEmpty() || vals[1].isEmpty() || vals[2].isEmpty() || vals[4].isEmpty()) throw new ApiError(1, "请填写完整的收货信息");
        a.true_name = vals[0]; a.mob_phone = vals[1]; a.live_area_id = vals[2]; a.live_area_name = vals[3]; a.address = vals[4];
        a.gender = vals[5].isEmpty() ? "0" : vals[5]; a.address_type = vals[6].isEmpty() ? "0" : vals[6];
        return a;
    }

    Object addAddress(User u, Map<String, String> p) {
        Address a = fill(new Address(), p, false);
        a.address_id = String.valueOf(++seq);
        u.addresses.add(a);
        return m("address_id", a.address_id);
    }

    // ---- helpers ----

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static <T> List<T> slice(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static int page(Map<String, String> p) {
        try { return Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))); } catch (NumberFormatException e) { return 1; }
    }

    static double num(Map<String, String> p, String key) {
        try { return Double.parseDouble(p.getOrDefault(key, "")); } catch (NumberFormatException e) { throw new ApiError(1, "参数错误：" + key); }
    }

    static JsonArray array(String json) {
        try { return JsonParser.parseString(json == null || json.isEmpty() ? "[]" : json).getAsJsonArray(); }
        catch (RuntimeException e) { throw new ApiError(1, "商品参数格式错误"); }
    }

    static String str(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; }

    static double round(double v) { return Math.round(v * 100) / 100.0; }
    static String money(double v) { return String.format(Locale.US, "%.2f", v); }
    static String trim(double v) { return v == Math.floor(v) ? String.valueOf((long) v) : money(v); }
    static String fmt(String pattern, long ms) { return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms)); }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}

// A stand-in for the kiosk's cloud server, which cannot be had. It is NOT the real server: a small
// in-memory HTTP server speaking the same JSON API (see notes app.md §3) over the data in kiosk.json,
// so the app's code can run against it. Orders are never paid unless a test calls markPaid().
package kioskserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KioskServer {
    public static final String DATA_FILE = "stubs/kioskserver/kiosk.json";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** Thrown by handlers; becomes a reply with error 1 and this message. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String message) { super(message); }
    }

    private static class Order {
        String id, code, type, time, amount;
        boolean paid;
        final List<JsonObject> lines = new ArrayList<>(); // {product_id, count, price, oldprice}
        final List<Log> logs = new ArrayList<>();
    }

    /** One shipment of one piece (or one remote vend command): status "0" pending, "1" ok, "2" failed. */
    private static class Log {
        String id, productId, huodao, status = "0";
    }

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Log> commands = new ArrayList<>();
    private final Map<String, List<JsonObject>> calls = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextLogId = 1, nextOrderId = 1;

    private KioskServer(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(Path.of(DATA_FILE))).getAsJsonObject();
        JsonObject defaults = data.getAsJsonObject("product_defaults");
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = defaults.deepCopy();
            e.getAsJsonObject().entrySet().forEach(en -> p.add(en.getKey(), en.getValue()));
            String cate = s(p, "cate_id");
            p.addProperty("shop_id", s(data.getAsJsonObject("shop"), "shop_id"));
            if (!p.has("cat_id")) p.addProperty("cat_id", cate);
            if (!p.has("cate_str")) p.addProperty("cate_str", cate);
            products.put(s(p, "product_id"), p);
        }
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            StringBuilder spec = new StringBuilder();
            for (JsonElement l : o.getAsJsonArray("products")) {
                JsonObject line = l.getAsJsonObject();
                spec.append(s(line, "product_id")).append(":0:").append(line.get("count").getAsInt()).append("&,");
            }
            Order order = newOrder(spec.toString(), s(o, "order_id"), s(o, "code"), false);
            order.type = s(o, "order_type");
            order.time = s(o, "time");
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
    }

    public static KioskServer start(int port) {
        try {
            KioskServer server = new KioskServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        KioskServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Kiosk stand-in server at " + server.baseUrl());
    }

    // ---- test hooks ----

    /** Stands in for the payment service: marks an order paid. */
    public synchronized void markPaid(String orderId) {
        order(orderId).paid = true;
    }

    /** Queues a remote vend command for a slot; returns its log_id. */
    public synchronized String queueCommand(String huodao) {
        if (!slots().contains(huodao)) throw new IllegalArgumentException("unknown slot " + huodao);
        Log c = new Log();
        c.id = String.valueOf(nextLogId++);
        c.huodao = huodao;
        commands.add(c);
        return c.id;
    }

    /** Request bodies the app sent to a path (e.g. "client/machine/index/report"), oldest first. */
    public synchronized List<JsonObject> calls(String path) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : calls.getOrDefault(path, List.of())) out.add(o.deepCopy());
        return out;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("media/")) {
                byte[] bytes = media(path);
                if (bytes == null) { ex.sendResponseHeaders(404, -1); return; }
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg"
                        : path.endsWith(".apk") ? "application/vnd.android.package-archive"
                        : path.endsWith(".png") ? "image/png" : "image/jpeg");
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            JsonObject reply;
            try {
                if (!"POST".equals(ex.getRequestMethod())) throw new Fail("POST only");
                JsonObject req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                synchronized (this) {
                    calls.computeIfAbsent(path, k -> new ArrayList<>()).add(req);
                    reply = handle(path, req);
                }
            } catch (Fail f) {
                reply = reply(1, f.getMessage(), JsonNull.INSTANCE);
            } catch (RuntimeException e) { // bad JSON or a missing key
                reply = reply(1, "请求参数错误: " + e.getMessage(), JsonNull.INSTANCE);
            }
            if (reply == null) {
                status = 404;
                reply = reply(1, "unknown path " + path, JsonNull.INSTANCE);
            }
            byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        }
    }

    private static JsonObject reply(int error, String message, JsonElement payload) {
        JsonObject r = new JsonObject();
        r.addProperty("error", error);
        r.addProperty("message", message);
        r.add("data", payload);
        return r;
    }

    private static JsonObject ok(JsonElement payload) {
        return reply(0, "success", payload);
    }

    /** Returns null for an unknown path. */
    private JsonObject handle(String path, JsonObject req) {
        switch (path) {
            case "client/machine/index/login": {
                JsonObject m = data.getAsJsonObject("machine");
                if (!s(m, "mobile").equals(s(req, "mobile")) || !s(m, "password").equals(s(req, "passwd")))
                    throw new Fail("账号或密码错误");
                if (!s(m, "machine_code").equals(s(req, "code"))) throw new Fail("机器编号错误");
                return ok(loginInfo());
            }
            case "client/machine/index/check_update":
                if (!s(data, "admin_password").equals(s(req, "passwd"))) throw new Fail("密码错误");
                return ok(loginInfo());
            case "client/machine/index/huodao":
                return ok(items(data.getAsJsonArray("huodao").deepCopy()));
            case "client/machine/index/musics":
                return ok(items(urls(data.getAsJsonArray("musics"))));
            case "client/machine/index/topImg":
                return ok(items(urls(data.getAsJsonArray("top_images"))));
            case "client/machine/index/banners": {
                JsonObject home = items(urls(data.getAsJsonArray("banners")));
                JsonArray list = new JsonArray();
                for (JsonElement id : data.getAsJsonArray("banner_products")) list.add(productJson(product(id.getAsString())));
                home.add("products", list);
                home.addProperty("jiameng_img", url(s(data, "jiameng_img")));
                return ok(home);
            }
            case "client/machine/index/kefu": {
                JsonObject c = new JsonObject();
                c.addProperty("kefu", s(data, "kefu"));
                c.addProperty("ke_qr", url(s(data, "ke_qr")));
                return ok(c);
            }
            case "client/machine/index/version": {
                JsonObject v = data.getAsJsonObject("version").deepCopy();
                v.addProperty("download_url", url(s(v, "download_url")));
                return ok(v);
            }
            case "client/machine/index/freight":
            case "client/machine/index/report":
            case "client/machine/index/door":
            case "client/machine/index/error_log":
                return ok(new JsonObject()); // recorded in calls()
            case "client/machine/index/get_commond": {
                JsonObject r = new JsonObject();
                Log open = commands.stream().filter(c -> c.status.equals("0")).findFirst().orElse(null);
                r.addProperty("has_command", open == null ? "0" : "1");
                r.add("command", open == null ? JsonNull.INSTANCE : logJson(open));
                return ok(r);
            }
            case "client/machine/index/change_commond": {
                Log c = commands.stream().filter(x -> x.id.equals(s(req, "log_id"))).findFirst()
                        .orElseThrow(() -> new Fail("命令不存在"));
                c.status = status(req);
                if (c.status.equals("1")) products.values().stream().filter(p -> s(p, "huodao").equals(c.huodao))
                        .findFirst().ifPresent(p -> takeStock(p, 1));
                return ok(new JsonObject());
            }
            case "client/machine/index/get_last_order": {
                JsonObject r = new JsonObject();
                Order last = null;
                for (Order o : orders.values()) last = o;
                if (last != null) {
                    r.addProperty("order_id", last.id);
                    r.addProperty("order_type", last.type);
                    r.addProperty("last_time", last.time);
                }
                return ok(r);
            }
            case "client/waimai/shop/detail": {
                JsonObject shop = data.getAsJsonObject("shop").deepCopy();
                JsonArray groups = new JsonArray();
                for (JsonElement c : shop.getAsJsonArray("items")) groups.add(category(c.getAsJsonObject()));
                shop.add("firstgroup_items", groups);
                return ok(detail(shop));
            }
            case "client/waimai/shop/loadproduct": {
                JsonArray list = new JsonArray();
                for (JsonElement c : data.getAsJsonObject("shop").getAsJsonArray("items"))
                    if (s(c.getAsJsonObject(), "cate_id").equals(s(req, "cate_id"))) list.add(category(c.getAsJsonObject()));
                if (list.isEmpty()) throw new Fail("分类不存在");
                return ok(items(list));
            }
            case "client/waimai/shop/product": {
                // Read raw by ShopDetailActivity, which compares error to the string "0".
                JsonObject p = products.get(s(req, "product_id").split(":")[0]);
                JsonObject r = new JsonObject();
                r.addProperty("error", p == null ? "1" : "0");
                r.addProperty("message", p == null ? "商品不存在" : "success");
                r.add("data", p == null ? JsonNull.INSTANCE : detail(productJson(p)));
                return r;
            }
            case "client/machine/order/create": {
                Order o = newOrder(s(req, "products"), String.valueOf(nextOrderId), null, true);
                JsonObject r = new JsonObject();
                r.addProperty("order_id", o.id);
                return ok(r);
            }
            case "client/machine/order/qr_pay": {
                Order o = order(s(req, "order_id"));
                String code = s(req, "code");
                if (!code.equals("wxpay") && !code.equals("alipay")) throw new Fail("不支持的支付方式");
                return ok(GSON.toJsonTree(baseUrl() + "pay/" + code + "?order_id=" + o.id + "&amount=" + o.amount));
            }
            case "client/machine/order/get_pay_status": {
                Order o = order(s(req, "order_id"));
                JsonObject d = new JsonObject();
                d.addProperty("order_id", o.id);
                d.addProperty("pay_status", o.paid ? "1" : "0");
                d.addProperty("amount", o.amount);
                return ok(detail(d));
            }
            case "client/machine/order/detail":
                return ok(detail(orderJson(order(s(req, "order_id")))));
            case "client/machine/order/get_code_detail": {
                Order o = orders.values().stream().filter(x -> x.code.equals(s(req, "code"))).findFirst()
                        .orElseThrow(() -> new Fail("取货码不存在"));
                return ok(detail(orderJson(o)));
            }
            case "client/machine/order/get_start_chu": {
                Order o = order(s(req, "order_id"));
                if (!o.paid) throw new Fail("订单未支付");
                JsonObject r = new JsonObject();
                Log next = o.logs.stream().filter(l -> l.status.equals("0")).findFirst().orElse(null);
                boolean failed = o.logs.stream().anyMatch(l -> l.status.equals("2"));
                r.addProperty("is_end", failed ? "2" : next == null ? "1" : "0");
                r.add("log", failed || next == null ? JsonNull.INSTANCE : logJson(next));
                return ok(r);
            }
            case "client/machine/order/change_chuhuo_log": {
                Order o = order(s(req, "order_id"));
                Log l = o.logs.stream().filter(x -> x.id.equals(s(req, "log_id"))).findFirst()
                        .orElseThrow(() -> new Fail("出货记录不存在"));
                String status = status(req);
                if (status.equals("1") && !l.status.equals("1")) takeStock(products.get(l.productId), 1);
                l.status = status;
                o.time = now();
                return ok(detail(orderJson(o)));
            }
            case "client/machine/order/get_all_chu_log": {
                Order o = order(s(req, "order_id"));
                Map<String, int[]> counts = new LinkedHashMap<>(); // product_id -> {success, error}
                for (Log l : o.logs) {
                    int[] c = counts.computeIfAbsent(l.productId, k -> new int[2]);
                    if (l.status.equals("1")) c[0]++;
                    if (l.status.equals("2")) c[1]++;
                }
                JsonArray list = new JsonArray();
                counts.forEach((id, c) -> {
                    JsonObject i = new JsonObject();
                    i.addProperty("product_id", id);
                    i.addProperty("success", String.valueOf(c[0]));
                    i.addProperty("error", String.valueOf(c[1]));
                    list.add(i);
                });
                return ok(items(list));
            }
            default:
                return null;
        }
    }

    // ---- orders ----

    /** Creates an order from "<id>:0:<count>&<attr>,..." with one pending shipment log per piece. */
    private Order newOrder(String spec, String id, String code, boolean checkStock) {
        Order o = new Order();
        Map<String, Integer> wanted = new LinkedHashMap<>();
        double total = 0;
        boolean discounted = false;
        int quota = Integer.parseInt(s(data.getAsJsonObject("shop"), "quota"));
        if (quota <= 0) quota = Integer.MAX_VALUE;
        for (String entry : spec.split(",")) {
            if (entry.isBlank()) continue;
            String[] f = entry.split("&", 2)[0].split(":");
            JsonObject p = products.get(f[0]);
            if (p == null) throw new Fail("商品不存在: " + f[0]);
            int count = 0;
            try {
                if (f.length >= 2) count = Integer.parseInt(f[f.length - 1]);
            } catch (NumberFormatException ignored) {
            }
            if (count <= 0) throw new Fail("商品数量错误: " + entry);
            int n = wanted.merge(f[0], count, Integer::sum);
            if (checkStock && n > p.get("sale_sku").getAsInt()) throw new Fail(s(p, "title") + " 库存不足");
            JsonObject line = new JsonObject();
            line.addProperty("product_id", f[0]);
            line.addProperty("count", count);
            line.addProperty("price", s(p, "price"));
            line.addProperty("oldprice", s(p, "oldprice"));
            o.lines.add(line);
            // priced as the app's cart does: a discounted product at price up to the shop's quota, else oldprice
            boolean discount = "1".equals(s(p, "is_discount"));
            int atPrice = discount ? Math.min(count, quota) : 0;
            quota -= atPrice;
            total += Double.parseDouble(s(p, "price")) * atPrice + Double.parseDouble(s(p, "oldprice")) * (count - atPrice);
            discounted |= discount;
            for (int i = 0; i < count; i++) {
                Log l = new Log();
                l.id = String.valueOf(nextLogId++);
                l.productId = f[0];
                l.huodao = s(p, "huodao");
                o.logs.add(l);
            }
        }
        if (o.lines.isEmpty()) throw new Fail("请选择商品");
        // 满减 as the app shows it: the best tier reached, none when a discounted product is in the order.
        double off = 0;
        if (!discounted) {
            for (JsonElement e : data.getAsJsonObject("shop").getAsJsonObject("manjian").getAsJsonArray("config")) {
                JsonObject c = e.getAsJsonObject();
                if (Double.parseDouble(s(c, "order_amount")) <= total) off = Math.max(off, Double.parseDouble(s(c, "coupon_amount")));
            }
        }
        o.amount = String.format("%.2f", total - off);
        o.id = id;
        o.code = code != null ? code : newCode();
        o.type = "1";
        o.time = now();
        orders.put(o.id, o);
        nextOrderId = Math.max(nextOrderId, Integer.parseInt(id) + 1);
        return o;
    }

    private String newCode() {
        while (true) {
            String c = String.format("%06d", random.nextInt(1_000_000));
            if (orders.values().stream().noneMatch(o -> o.code.equals(c))) return c;
        }
    }

    private Order order(String id) {
        Order o = orders.get(id);
        if (o == null) throw new Fail("订单不存在");
        return o;
    }

    private JsonObject orderJson(Order o) {
        JsonArray list = new JsonArray();
        for (JsonObject line : o.lines) {
            JsonObject p = products.get(s(line, "product_id"));
            JsonObject m = new JsonObject();
            m.addProperty("product_id", s(line, "product_id"));
            m.addProperty("product_name", s(p, "title"));
            m.addProperty("product_photo", url(s(p, "photo")));
            m.addProperty("product_price", s(line, "price"));
            m.addProperty("oldprice", s(line, "oldprice"));
            m.addProperty("product_number", line.get("count").getAsInt());
            m.addProperty("huodao", s(p, "huodao"));
            list.add(m);
        }
        JsonObject group = new JsonObject();
        group.add("product", list);
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject d = new JsonObject();
        d.addProperty("order_id", o.id);
        d.addProperty("code", o.code);
        d.addProperty("order_type", o.type);
        d.addProperty("amount", o.amount);
        d.addProperty("pay_status", o.paid ? "1" : "0");
        d.addProperty("time", o.time);
        d.add("products", groups);
        return d;
    }

    // ---- catalogue ----

    private JsonObject product(String id) {
        JsonObject p = products.get(id);
        if (p == null) throw new Fail("商品不存在: " + id);
        return p;
    }

    /** A product as the app reads it (DetailEntity), with media paths made absolute. */
    private JsonObject productJson(JsonObject p) {
        JsonObject out = p.deepCopy();
        out.addProperty("photo", url(s(p, "photo")));
        out.add("photos", urls(p.getAsJsonArray("photos")));
        out.add("photos_detail", urls(p.getAsJsonArray("photos_detail")));
        return out;
    }

    private JsonObject category(JsonObject cate) {
        JsonObject c = cate.deepCopy();
        c.addProperty("parent_id", "0");
        JsonArray list = new JsonArray();
        for (JsonObject p : products.values()) if (s(p, "cate_id").equals(s(cate, "cate_id"))) list.add(productJson(p));
        c.add("products", list);
        return c;
    }

    private void takeStock(JsonObject p, int n) {
        if (p != null) p.addProperty("sale_sku", Math.max(0, p.get("sale_sku").getAsInt() - n));
    }

    private List<String> slots() {
        List<String> list = new ArrayList<>();
        data.getAsJsonArray("huodao").forEach(e -> list.add(e.getAsString()));
        return list;
    }

    private JsonObject loginInfo() {
        JsonObject info = data.getAsJsonObject("machine").deepCopy();
        info.remove("password");
        return info;
    }

    // ---- small helpers ----

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String status(JsonObject req) {
        String st = s(req, "status");
        if (!st.equals("1") && !st.equals("2")) throw new Fail("状态错误: " + st);
        return st;
    }

    private static JsonObject items(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("items", list);
        return o;
    }

    private static JsonObject detail(JsonObject d) {
        JsonObject o = new JsonObject();
        o.add("detail", d);
        return o;
    }

    private static JsonObject logJson(Log l) {
        JsonObject o = new JsonObject();
        o.addProperty("log_id", l.id);
        o.addProperty("huodao", l.huodao);
        return o;
    }

    private String url(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : baseUrl() + path;
    }

    private JsonArray urls(JsonArray paths) {
        JsonArray out = new JsonArray();
        if (paths != null) paths.forEach(e -> out.add(url(e.getAsString())));
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- media: placeholder bytes made here, so no binary file is kept ----

    private static byte[] media(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (path.endsWith(".png") || path.endsWith(".jpg")) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            // one colour a file, its hue from the path, so that the pictures tell the products and banners apart
            int rgb = Color.HSBtoRGB(((path.hashCode() * 0x9E3779B9) >>> 24) / 256f, 0.5f, 0.9f);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
            ImageIO.write(img, path.endsWith(".png") ? "png" : "jpg", out);
        } else if (path.endsWith(".mp3")) {
            // 20 silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono), about half a second.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0xC4;
            for (int i = 0; i < 20; i++) out.write(frame);
        } else if (path.endsWith(".apk")) {
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write("Placeholder update package from the kiosk stand-in server; not installable.\n"
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } else {
            return null;
        }
        return out.toByteArray();
    }
}

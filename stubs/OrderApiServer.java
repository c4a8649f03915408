/*
 * Stand-in for the order API server, which can't be had here: a small working replacement in
 * plain JDK that answers BlurbAPI's calls in XML. It keeps sessions, checkouts, orders, projects
 * and uploaded images in memory, prices checkouts, checks addresses and cards, and lists each
 * problem as an <error> with its parameter and code.
 *
 * On its own:  java stubs/OrderApiServer.java PORT
 * The app then needs -Dblurb.scheme=http -Dblurb.host=127.0.0.1:PORT
 * -Dblurb.photos.url=http://127.0.0.1:PORT/api/v2/photos/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class OrderApiServer {

    private static final String API = "/api/v2/";

    /** Price of one book in US cents, by cover type and book type (a magazine by its type). */
    private static final Map<String, Integer> PRICE_CENTS = Map.of(
            "softcover5x5", 1299, "softcover7x7", 1999, "imagewrap7x7", 3499, "magazine", 1499);

    /** Units of each currency for one US dollar. */
    private static final Map<String, Double> RATES = Map.of(
            "USD", 1.0, "CAD", 1.35, "AUD", 1.5, "EUR", 0.92, "GBP", 0.79, "JPY", 150.0,
            "KRW", 1350.0);

    /** Currencies that are charged in whole units. */
    private static final Set<String> WHOLE_UNITS = Set.of("JPY", "KRW");

    /** Tax in percent of the discounted product price, by shipping country. */
    private static final Map<String, Integer> TAX_PERCENT = Map.of("us", 8, "jp", 10);

    /** Percent off the product price, by coupon code. */
    private static final Map<String, Integer> COUPON_PERCENT = Map.of("WELCOME10", 10, "HALF50", 50);

    private static final int DOMESTIC_SHIPPING_CENTS = 799;
    private static final int INTERNATIONAL_SHIPPING_CENTS = 1999;
    private static final int MAX_QUANTITY = 10;

    /** Countries whose addresses need a state and a postal code. */
    private static final Set<String> STATE_COUNTRIES = Set.of("us", "ca", "au", "jp", "kr");

    private static class Checkout {
        String sessionId;
        String bookId;
        boolean ordered;
    }

    private static class Project {
        String sessionId;
        String bookId;
        final Set<String> photoIds = new HashSet<>();
    }

    private final HttpServer server;
    private int nextId = 1000;
    private final Map<String, String> emailBySession = new HashMap<>();
    private final Map<String, Checkout> checkouts = new HashMap<>();
    /** The session that ordered each book. */
    private final Map<String, String> orderedBooks = new HashMap<>();
    private final Map<String, Project> projects = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();

    public OrderApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new OrderApiServer(Integer.parseInt(args[0]));
        System.out.println("Order API stand-in listening on 127.0.0.1:" + args[0]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        try {
            if (path.equals(API + "photos/") && method.equals("POST")) {
                answer = uploadPhoto(parse(exchange.getRequestURI().getRawQuery()), body);
            } else {
                Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
                if (path.equals(API + "sessions") && method.equals("POST")) {
                    answer = signIn(form);
                } else if (emailBySession.get(form.get("session_id")) == null) {
                    throw new Failure(401, null, "not_authenticated");
                } else if (path.equals(API + "checkouts") && method.equals("POST")) {
                    answer = checkout(form);
                } else if (path.equals(API + "orders") && method.equals("POST")) {
                    answer = placeOrder(form);
                } else if (path.equals(API + "projects") && method.equals("POST")) {
                    answer = createProject(form);
                } else if (path.startsWith(API + "projects/") && path.endsWith("/bbf")
                        && method.equals("PUT")) {
                    answer = generate(path.substring((API + "projects/").length(),
                            path.length() - "/bbf".length()), form);
                } else {
                    throw new Failure(404, null, "error_arguments");
                }
            }
            send(exchange, 200, answer);
        } catch (Failure failure) {
            StringBuilder xml = new StringBuilder("<errors>");
            for (String[] error : failure.errors) {
                xml.append("<error>");
                if (error[0] != null) {
                    xml.append("<parameter>").append(error[0]).append("</parameter>");
                }
                xml.append("<message>").append(error[1]).append("</message></error>");
            }
            send(exchange, failure.status, xml.append("</errors>").toString());
        }
    }

    private String signIn(Map<String, String> form) throws Failure {
        String email = form.get("email");
        if (blank(email)) {
            throw new Failure(422, "email", "user.user_does_not_exist");
        }
        String sessionId = UUID.randomUUID().toString();
        emailBySession.put(sessionId, email);
        return "<session><id>" + sessionId + "</id></session>";
    }

    private String checkout(Map<String, String> form) throws Failure {
        List<String[]> errors = addressErrors(form);
        String country = form.getOrDefault("country_id", "");
        if (country.equals("kr") && blank(form.get("phone"))) {
            errors.add(new String[] {"phone", "address.phone_cant_be_blank"});
        }
        String book = "magazine".equals(form.get("book_type")) ? "magazine"
                : form.get("cover_type") + form.get("book_type");
        Integer price = PRICE_CENTS.get(book);
        if (price == null) {
            errors.add(new String[] {"book_type", "checkout.product_missing"});
        }
        String currency = form.getOrDefault("currency_id", "");
        Double rate = RATES.get(currency);
        if (rate == null) {
            errors.add(new String[] {"currency_id", "error_arguments"});
        }
        int quantity = number(form.get("quantity"));
        if (quantity < 1 || quantity > MAX_QUANTITY) {
            errors.add(new String[] {"quantity", "quantity_invalid"});
        }
        if (!errors.isEmpty()) {
            throw new Failure(422, errors);
        }

        int productUsd = price * quantity;
        int discountUsd = productUsd * COUPON_PERCENT.getOrDefault(form.getOrDefault("coupon_code", ""), 0) / 100;
        int taxUsd = (productUsd - discountUsd) * TAX_PERCENT.getOrDefault(country, 0) / 100;
        int shippingUsd = country.equals("us") ? DOMESTIC_SHIPPING_CENTS : INTERNATIONAL_SHIPPING_CENTS;
        boolean whole = WHOLE_UNITS.contains(currency);
        long product = convert(productUsd, rate, whole);
        long discount = convert(discountUsd, rate, whole);
        long tax = convert(taxUsd, rate, whole);
        long shipping = convert(shippingUsd, rate, whole);

        Checkout checkout = new Checkout();
        checkout.sessionId = form.get("session_id");
        checkout.bookId = newId();
        String checkoutId = newId();
        checkouts.put(checkoutId, checkout);
        return "<checkout><id>" + checkoutId + "</id><book_id>" + checkout.bookId
                + "</book_id><currency_id>" + currency + "</currency_id><product_cents>" + product
                + "</product_cents><tax_cents>" + tax + "</tax_cents><shipping_cents>" + shipping
                + "</shipping_cents><discount_cents>" + discount + "</discount_cents><order_cents>"
                + (product - discount + tax + shipping) + "</order_cents></checkout>";
    }

    private String placeOrder(Map<String, String> form) throws Failure {
        Checkout checkout = checkouts.get(form.get("checkout_id"));
        if (checkout == null || checkout.ordered
                || !checkout.sessionId.equals(form.get("session_id"))) {
            throw new Failure(404, "checkout_id", "checkout.error_retrieve_checkout");
        }
        List<String[]> errors = addressErrors(form);
        if (blank(form.get("card_first_name"))) {
            errors.add(new String[] {"card_first_name", "credit_card.card_first_name_missing"});
        }
        if (blank(form.get("card_last_name"))) {
            errors.add(new String[] {"card_last_name", "credit_card.card_last_name_missing"});
        }
        String number = form.get("card_number");
        if (blank(number)) {
            errors.add(new String[] {"card_number", "credit_card.card_number_missing"});
        } else if (!number.matches("\\d{13,16}") || !luhn(number)) {
            errors.add(new String[] {"card_number", "credit_card.card_number_format"});
        }
        String cvv = form.get("card_cvv");
        if (blank(cvv)) {
            errors.add(new String[] {"card_cvv", "credit_card.card_cv_number_missing"});
        } else if (!cvv.matches("\\d{3,4}")) {
            errors.add(new String[] {"card_cvv", "credit_card.card_cv_number_format"});
        }
        int month = number(form.get("card_month"));
        int year = number(form.get("card_year"));
        if (month < 1 || month > 12) {
            errors.add(new String[] {"card_month", "credit_card.card_month_format"});
        } else if (year < 1000 || year > 9999) {
            errors.add(new String[] {"card_year", "credit_card.card_year_format"});
        } else if (YearMonth.of(year, month).isBefore(YearMonth.now())) {
            errors.add(new String[] {"card_year", "credit_card.card_expired"});
        }
        if (!errors.isEmpty()) {
            throw new Failure(422, errors);
        }
        checkout.ordered = true;
        orderedBooks.put(checkout.bookId, checkout.sessionId);
        return "<order><id>" + newId() + "</id></order>";
    }

    private String createProject(Map<String, String> form) throws Failure {
        String bookId = form.get("book_id");
        if (!form.get("session_id").equals(orderedBooks.get(bookId))) {
            throw new Failure(404, "book_id", "book.book_does_not_exist");
        }
        Project project = new Project();
        project.sessionId = form.get("session_id");
        project.bookId = bookId;
        String projectId = newId();
        projects.put(projectId, project);
        return "<project><id>" + projectId + "</id></project>";
    }

    private String uploadPhoto(Map<String, String> query, byte[] image) throws Failure {
        if (emailBySession.get(query.get("session_id")) == null) {
            throw new Failure(401, null, "not_authenticated");
        }
        Project project = projects.get(query.get("project_id"));
        if (project == null || !project.sessionId.equals(query.get("session_id"))) {
            throw new Failure(404, "project_id", "error_arguments");
        }
        if (image.length == 0) {
            throw new Failure(422, "image", "error_arguments");
        }
        String photoId = newId();
        photos.put(photoId, image);
        project.photoIds.add(photoId);
        return "<photo><id>" + photoId + "</id></photo>";
    }

    private String generate(String projectId, Map<String, String> form) throws Failure {
        Project project = projects.get(projectId);
        if (project == null || !project.sessionId.equals(form.get("session_id"))
                || !project.bookId.equals(form.get("book_id"))) {
            throw new Failure(404, "project_id", "book.book_does_not_exist");
        }
        List<String[]> errors = new ArrayList<>();
        // An empty id is an absent cover or spine.
        for (String parameter : new String[] {"front_cover_id", "back_cover_id", "spine_id"}) {
            String id = form.getOrDefault(parameter, "");
            if (!id.isEmpty() && !project.photoIds.contains(id)) {
                errors.add(new String[] {parameter, "error_arguments"});
            }
        }
        String pageIds = form.getOrDefault("photo_ids", "");
        String[] pages = pageIds.isEmpty() ? new String[0] : pageIds.split(",");
        for (String pageId : pages) {
            if (!project.photoIds.contains(pageId)) {
                errors.add(new String[] {"photo_ids", "error_arguments"});
            }
        }
        if (!errors.isEmpty()) {
            throw new Failure(422, errors);
        }
        return "<bbf><project_id>" + projectId + "</project_id><pages>" + pages.length
                + "</pages></bbf>";
    }

    /** The errors of the blank fields of an address. */
    private static List<String[]> addressErrors(Map<String, String> form) {
        List<String[]> errors = new ArrayList<>();
        String[][] required = {
                {"first_name", "address.firstname_can_not_be_blank"},
                {"last_name", "address.lastname_can_not_be_blank"},
                {"street1", "address.street1_can_not_be_blank"},
                {"city", "address.city_can_not_be_blank"},
                {"country_id", "country_can_not_be_blank"}};
        for (String[] field : required) {
            if (blank(form.get(field[0]))) {
                errors.add(field);
            }
        }
        if (STATE_COUNTRIES.contains(form.getOrDefault("country_id", ""))) {
            if (blank(form.get("state_id"))) {
                errors.add(new String[] {"state_id", "address.state_cannot_be_blank"});
            }
            if (blank(form.get("zip"))) {
                errors.add(new String[] {"zip", "address.zip_code_is_not_valid"});
            }
        }
        return errors;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** US cents in the currency's cents, whole units where the currency has no cents. */
    private static long convert(int usdCents, double rate, boolean wholeUnits) {
        return wholeUnits ? Math.round(usdCents * rate / 100) * 100 : Math.round(usdCents * rate);
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An answer of errors: each a parameter (or null) and a code. */
    private static class Failure extends Exception {
        final int status;
        final List<String[]> errors;

        Failure(int status, List<String[]> errors) {
            this.status = status;
            this.errors = errors;
        }

        Failure(int status, String parameter, String code) {
            this(status, List.<String[]>of(new String[] {parameter, code}));
        }
    }
}

/*
 * Each request runs through handle, which parses it into a Call, lets route pick a handler by
 * path, and answers with JSON. The locales and backdoor export paths work without a login, while
 * every other path needs a Basic-authenticated caller. Exports, history, schedule and export path
 * are handed to one DataPipeline, which reads the users sorted by id whenever it writes them.
 */
package standin;

import com.atlassian.business.insights.core.rest.model.CancellationStatusResponse;
import com.atlassian.business.insights.core.rest.model.ConfigExportPathResponse;
import com.atlassian.business.insights.core.rest.model.ErrorStatusResponse;
import com.atlassian.business.insights.core.rest.validation.DiagnosticDescription;
import com.atlassian.business.insights.core.util.DateConversionUtil;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.FileHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for a product (RefApp, Jira, Confluence or Bitbucket) running the Data Pipeline plugin, for running the ITs
 * where the product cannot run. It listens at the product's base URL and serves the plugin's REST API, its test and
 * backdoor resources, the product's plugin state and the user creation the tests call. It holds the product's users,
 * which every export writes to CSV. As Jira it also serves what the Jira ITs call before restoring Jira's data; it
 * holds no licence and accepts none, so it refuses that restore and Jira exports.
 */
public final class StandInServer {

    static final String CORE_PLUGIN_KEY = "com.atlassian.business.insights.core-plugin-key";
    private static final String DATA_PIPELINE = "/rest/datapipeline/1.0";
    private static final String DATA_PIPELINE_TEST = "/rest/datapipeline-test/1.0";
    private static final List<String> LOCALES = List.of("de_DE", "en_GB", "en_US", "es_ES", "fr_FR", "ja_JP");
    private static final Set<String> DAYS = Set.of("mon", "tue", "wed", "thu", "fri", "sat", "sun");
    private static final int MAX_REPEAT_INTERVAL_IN_WEEKS = 52;
    private static final String JIRA_VERSION = "8.20.10";
    private static final int JIRA_BUILD_NUMBER = 820010;
    private static final String INVALID_QUERY = "Invalid query parameters";
    private static final String INVALID_BODY = "Invalid request body";
    private static final DiagnosticDescription INSUFFICIENT_PERMISSIONS = new DiagnosticDescription(
            "data-pipeline.api.rest.insufficient.permissions.sysadmin.required",
            "You cannot perform this operation due to insufficient permissions: sysadmin privileges required");
    private static final DiagnosticDescription LICENSE_REQUIRED = new DiagnosticDescription(
            "data-pipeline.api.rest.dc.license.required",
            "You cannot perform this operation due to license limitation: DC license required");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Product product;
    private final String contextPath;
    private final HttpServer server;
    private final ExecutorService requests = Executors.newFixedThreadPool(8);
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final AtomicLong nextAccountId = new AtomicLong(10000);
    private final Map<String, Boolean> plugins = new ConcurrentHashMap<>();
    private final DataPipeline dataPipeline;

    private StandInServer(Product product) throws IOException {
        this.product = product;
        URI baseUrl = URI.create(product.getBaseUrl());
        this.contextPath = baseUrl.getPath();
        addAccount(product.getAdminUser(), product.getAdminPassword(), "Administrator",
                product.getAdminUser() + "@example.com", true);
        this.dataPipeline = new DataPipeline(product, () -> accounts.values().stream()
                .sorted((a, b) -> Long.compare(a.id, b.id)).collect(Collectors.toList()), product != Product.JIRA);
        this.server = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
        server.createContext(contextPath.isEmpty() ? "/" : contextPath, this::handle);
        server.setExecutor(requests);
    }

    /**
     * Starts the stand-in for the product at the product's base URL.
     */
    public static StandInServer start(Product product) throws IOException {
        StandInServer standIn = new StandInServer(product);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        requests.shutdownNow();
        dataPipeline.stop();
    }

    private Account addAccount(String username, String password, String displayName, String email, boolean sysadmin) {
        Account account = new Account(nextAccountId.getAndIncrement(), username, password, displayName, email, sysadmin);
        accounts.put(username, account);
        return account;
    }

    /**
     * One request: who sends it, where to, and with what.
     */
    private final class Call {
        private final HttpExchange exchange;
        private final String path;
        private final Map<String, String> query = new LinkedHashMap<>();
        private final String body;
        private final Account caller;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath().substring(contextPath.length());
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null && !rawQuery.isEmpty()) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
                }
            }
            this.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            this.caller = authorization == null ? null : login(authorization);
        }

        String method() {
            return exchange.getRequestMethod();
        }

        Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
            return form;
        }

        JsonNode json() throws IOException {
            return body.isBlank() ? mapper.createObjectNode() : mapper.readTree(body);
        }
    }

    /**
     * Only Basic credentials log a caller in. The products also accept session cookies, but here a
     * request carrying only a cookie stays anonymous and gets 401 for every authenticated path.
     */
    private Account login(String authorization) {
        if (!authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8)
                .split(":", 2);
        Account account = accounts.get(credentials[0]);
        return account != null && credentials.length == 2 && account.password.equals(credentials[1]) ? account : null;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            route(call);
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, Map.of("message", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void route(Call call) throws IOException {
        String path = call.path;
        if (path.equals("/rest/it-backdoor/1.0/locales/supported")) {
            send(call.exchange, 200, LOCALES);
        } else if (path.equals("/rest/it-backdoor/1.0/export") && call.method().equals("POST")) {
            startExport(call);
        } else if (call.caller == null) {
            send(call.exchange, 401, Map.of("status-code", 401, "message", "Client must be authenticated to access this resource."));
        } else if (path.startsWith("/rest/plugins/1.0/")) {
            pluginState(call, path.substring("/rest/plugins/1.0/".length()));
        } else if (path.startsWith(DATA_PIPELINE + "/") || path.startsWith(DATA_PIPELINE_TEST + "/")) {
            if (!call.caller.sysadmin) {
                sendError(call, 403, "Insufficient permissions", List.of(INSUFFICIENT_PERMISSIONS));
            } else {
                dataPipelineResource(call, path);
            }
        } else if (!createUser(call) && !(product == Product.JIRA && jiraSetup(call))) {
            send(call.exchange, 404, Map.of("message", "Not found: " + path));
        }
    }

    private void dataPipelineResource(Call call, String path) throws IOException {
        String method = call.method();
        String resource = path.startsWith(DATA_PIPELINE + "/") ? path.substring(DATA_PIPELINE.length()) : path;
        switch (resource + " " + method) {
            case "/export POST":
            case "/export GET":
            case "/export DELETE":
                if (!dataPipeline.isLicensed()) {
                    sendError(call, 403, "Invalid license", List.of(LICENSE_REQUIRED));
                } else if (method.equals("POST")) {
                    startExport(call);
                } else if (method.equals("GET")) {
                    send(call.exchange, 200, dataPipeline.latest());
                } else {
                    cancelExport(call);
                }
                break;
            case "/history GET":
                history(call);
                break;
            case "/config/export-path GET":
                sendExportPath(call);
                break;
            case "/config/export-path PUT":
                setExportPath(call);
                break;
            case "/config/export-path DELETE":
                dataPipeline.setCustomRoot(null);
                sendExportPath(call);
                break;
            case "/config/schema GET":
                send(call.exchange, 200, dataPipeline.schemas());
                break;
            case "/config/schedule GET":
                send(call.exchange, 200, dataPipeline.scheduleView());
                break;
            case "/config/schedule PUT":
                setSchedule(call);
                break;
            case "/config/schedule DELETE":
                dataPipeline.deleteSchedule();
                send(call.exchange, 200, Map.of());
                break;
            case "/config/optout POST":
            case "/config/optout DELETE":
                // opt-outs name projects or spaces, which the stand-in does not hold, so they change no export
                send(call.exchange, 200, Map.of());
                break;
            case DATA_PIPELINE_TEST + "/config/delay PUT":
                if (product != Product.REFAPP) {
                    send(call.exchange, 404, Map.of("message", "Only RefApp delays exports"));
                    break;
                }
                dataPipeline.setDelaySeconds(Integer.parseInt(call.query.getOrDefault("delay", "0")));
                send(call.exchange, 200, Map.of());
                break;
            default:
                send(call.exchange, 404, Map.of("message", "Not found: " + path));
        }
    }

    private void startExport(Call call) throws IOException {
        if (!dataPipeline.isLicensed()) {
            sendError(call, 403, "Invalid license", List.of(LICENSE_REQUIRED));
            return;
        }
        List<DiagnosticDescription> errors = new ArrayList<>();
        Instant now = Instant.now();
        Instant fromDate = now.minus(365, ChronoUnit.DAYS);
        String fromDateParam = call.query.get("fromDate");
        if (isPresent(fromDateParam, "fromDate", errors)) {
            try {
                // an unencoded '+' of an offset arrives decoded as a space
                fromDate = DateConversionUtil.parseIsoOffsetDatetime(fromDateParam.replace(' ', '+'));
                if (fromDate.isAfter(now)) {
                    errors.add(new DiagnosticDescription("data-pipeline.api.rest.queryparam.fromdate.should.not.be.future",
                            "The provided fromDate parameter must be in the past."));
                }
            } catch (DateTimeParseException e) {
                errors.add(new DiagnosticDescription("data-pipeline.api.rest.queryparam.fromdate.invalid.should.be.iso.offset.datetime",
                        "Invalid fromDate parameter. Acceptable ISO 8601 date format is yyyy-MM-ddTHH:mmTZD i.e. 2020-10-12T22:01:59Z"
                                + " or 2020-10-12T23:01:59+01:00 for UTC with offset. Make sure the url is encoded!"));
            }
        }
        String forceExport = call.query.get("forceExport");
        if (isPresent(forceExport, "forceExport", errors) && !forceExport.matches("true|false")) {
            errors.add(new DiagnosticDescription("data-pipeline.api.rest.queryparam.forceexport.invalid.should.be.boolean",
                    "Invalid forceExport parameter. Acceptable values are true or false."));
        }
        String schemaVersionParam = call.query.get("schemaVersion");
        Integer schemaVersion = product.getDefaultSchemaVersion();
        if (isPresent(schemaVersionParam, "schemaVersion", errors)) {
            schemaVersion = supportedSchemaVersion(schemaVersionParam);
            if (schemaVersion == null) {
                errors.add(new DiagnosticDescription(
                        "data-pipeline.api.rest.queryparam.schemaversion.invalid.should.be.supported.integer.schemaversion",
                        "Invalid schemaVersion parameter. Acceptable value is a number representing one of the supported schema versions."));
            }
        }
        if (!errors.isEmpty()) {
            sendError(call, 400, INVALID_QUERY, errors);
            return;
        }
        send(call.exchange, 202, dataPipeline.startExport(fromDate, "true".equals(forceExport), schemaVersion));
    }

    private void cancelExport(Call call) throws IOException {
        String jobIdParam = call.query.get("jobId");
        List<DiagnosticDescription> errors = new ArrayList<>();
        Integer jobId = null;
        if (isPresent(jobIdParam, "jobId", errors)) {
            if (jobIdParam.matches("\\d{1,9}")) {
                jobId = Integer.valueOf(jobIdParam);
            } else {
                errors.add(new DiagnosticDescription("data-pipeline.api.rest.queryparam.jobid.invalid.should.be.integer",
                        "Invalid jobId parameter. Acceptable value is a positive integer."));
            }
        }
        if (!errors.isEmpty()) {
            sendError(call, 400, INVALID_QUERY, errors);
            return;
        }
        CancellationStatusResponse response = dataPipeline.cancel(jobId);
        send(call.exchange, response.getStatus() == CancellationStatusResponse.Status.OK ? 200 : 409, response);
    }

    private void history(Call call) throws IOException {
        List<DiagnosticDescription> errors = new ArrayList<>();
        int limit = pageParameter(call, "limit", 10, 1, errors);
        int offset = pageParameter(call, "offset", 0, 0, errors);
        if (!errors.isEmpty()) {
            sendError(call, 400, INVALID_QUERY, errors);
            return;
        }
        send(call.exchange, 200, dataPipeline.history(offset, limit));
    }

    private static int pageParameter(Call call, String name, int defaultValue, int minimum, List<DiagnosticDescription> errors) {
        String value = call.query.get(name);
        if (!isPresent(value, name, errors)) {
            return defaultValue;
        }
        if (!value.matches("-?\\d{1,9}")) {
            errors.add(new DiagnosticDescription("data-pipeline.api.rest.queryparam.page." + name + ".should.be.numeric",
                    "Page " + name + " needs to be numeric"));
            return defaultValue;
        }
        int number = Integer.parseInt(value);
        if (number < minimum) {
            errors.add(new DiagnosticDescription("data-pipeline.api.rest.queryparam.page." + name + ".should.be.positive",
                    "Page " + name + " needs to be positive"));
        }
        return number;
    }

    /**
     * Whether a query parameter has a value; a parameter sent without one is an error.
     */
    private static boolean isPresent(String value, String name, List<DiagnosticDescription> errors) {
        if (value != null && value.isEmpty()) {
            errors.add(new DiagnosticDescription("data-pipeline.api.rest.queryparam.declared.parameter.missing.value",
                    "Missing query parameter \"" + name + "\" value. Please provide the value or remove the parameter from the query."));
        }
        return value != null && !value.isEmpty();
    }

    private Integer supportedSchemaVersion(String version) {
        try {
            int number = Integer.parseInt(version.trim());
            return product.getSupportedSchemaVersions().containsKey(number) ? number : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void sendExportPath(Call call) throws IOException {
        send(call.exchange, 200, new ConfigExportPathResponse(dataPipeline.exportRoot().toString(), dataPipeline.hasCustomRoot()));
    }

    private void setExportPath(Call call) throws IOException {
        String path = call.json().path("path").asText("");
        DiagnosticDescription error = null;
        if (path.isEmpty()) {
            error = new DiagnosticDescription("data-pipeline.api.rest.config.request.body.export.path.location.required",
                    "Invalid request, required [path] attribute cannot be empty. To delete a custom path, use the DELETE endpoint.");
        } else if (!isAbsolute(path)) {
            error = new DiagnosticDescription("data-pipeline.api.rest.config.request.body.export.path.should.be.absolute",
                    "Export path cannot be relative. Please ensure the path provided is an absolute path.");
        } else {
            try {
                dataPipeline.setCustomRoot(path);
            } catch (IOException | RuntimeException e) {
                error = new DiagnosticDescription("data-pipeline.api.rest.config.error.invalid.root.directory.path",
                        "Invalid export root directory path or path is not accessible. Please ensure the folder has sufficient write permissions.");
            }
        }
        if (error != null) {
            sendError(call, 400, INVALID_BODY, List.of(error));
        } else {
            sendExportPath(call);
        }
    }

    private static boolean isAbsolute(String path) {
        try {
            return Path.of(path).isAbsolute();
        } catch (RuntimeException e) {
            return true;
        }
    }

    private void setSchedule(Call call) throws IOException {
        JsonNode body = call.json();
        List<String> days = new ArrayList<>();
        body.path("days").forEach(day -> days.add(day.asText()));
        String interval = body.path("repeatIntervalInWeeks").asText();
        String time = body.path("time").asText();
        String fromDate = body.path("fromDate").asText().trim();
        Integer schemaVersion = body.has("schemaVersion")
                ? supportedSchemaVersion(body.path("schemaVersion").asText()) : Integer.valueOf(product.getDefaultSchemaVersion());
        String errorKey = null;
        LocalTime localTime = null;
        Instant from = null;
        try {
            localTime = LocalTime.parse(time, DateTimeFormatter.ofPattern("HH:mm:ss"));
        } catch (DateTimeParseException e) {
            errorKey = "data-pipeline.api.rest.request.body.config.time.invalid";
        }
        try {
            from = DateConversionUtil.parseIsoOffsetDatetime(fromDate);
            if (from.isAfter(Instant.now())) {
                errorKey = "data-pipeline.api.rest.config.request.body.fromdate.not.be.future";
            }
        } catch (DateTimeParseException e) {
            errorKey = "data-pipeline.api.rest.config.request.body.fromdate.invalid";
        }
        if (schemaVersion == null) {
            errorKey = "data-pipeline.api.rest.request.body.config.schema.version.invalid";
        }
        if (!interval.matches("\\d{1,9}") || Integer.parseInt(interval) < 1 || Integer.parseInt(interval) > MAX_REPEAT_INTERVAL_IN_WEEKS) {
            errorKey = "data-pipeline.api.rest.request.body.config.repeat.interval.in.weeks.invalid";
        }
        if (days.isEmpty() || !DAYS.containsAll(days)) {
            errorKey = "data-pipeline.api.rest.request.body.config.days.of.week.invalid";
        }
        if (errorKey != null) {
            sendError(call, 400, INVALID_BODY, List.of(new DiagnosticDescription(errorKey, "Invalid schedule: " + errorKey)));
            return;
        }
        dataPipeline.setSchedule(new DataPipeline.Schedule(days, Integer.parseInt(interval), localTime, fromDate, schemaVersion));
        send(call.exchange, 202, dataPipeline.scheduleView());
    }

    /**
     * Any plugin key, installed or not, reads as enabled until a PUT disables it, whereas the
     * Universal Plugin Manager answers only for installed plugins. Disabling the core plugin key
     * here also cancels every running export.
     */
    private void pluginState(Call call, String pluginKey) throws IOException {
        if (!call.caller.sysadmin) {
            send(call.exchange, 403, Map.of("message", "Only administrators manage plugins"));
            return;
        }
        if (call.method().equals("PUT")) {
            boolean enabled = call.json().path("enabled").asBoolean(true);
            plugins.put(pluginKey, enabled);
            if (!enabled && pluginKey.equals(CORE_PLUGIN_KEY)) {
                dataPipeline.cancelAll();
            }
        }
        ObjectNode state = mapper.createObjectNode()
                .put("key", pluginKey)
                .put("enabled", plugins.getOrDefault(pluginKey, true));
        send(call.exchange, 200, state);
    }

    /**
     * Creates a user through the product's own user resource, if the call is one; administrators only.
     */
    private boolean createUser(Call call) throws IOException {
        String username;
        String password;
        String displayName;
        String email;
        int created;
        if (!call.method().equals("POST")) {
            return false;
        }
        // The group named by Jira's groupname query parameter is ignored. The user joins no group;
        // the stub only answers 201 if the user exists and 404 if not.
        if (product == Product.JIRA && call.path.equals("/rest/api/2/group/user")) {
            boolean known = accounts.containsKey(call.json().path("name").asText());
            send(call.exchange, known ? 201 : 404, Map.of("name", call.json().path("name").asText()));
            return true;
        } else if (product == Product.JIRA && call.path.equals("/rest/api/2/user")) {
            JsonNode body = call.json();
            username = body.path("name").asText();
            password = body.path("password").asText();
            displayName = body.path("displayName").asText();
            email = body.path("emailAddress").asText();
            created = 201;
        } else if (product == Product.CONFLUENCE && call.path.equals("/rest/api/admin/user")) {
            JsonNode body = call.json();
            username = body.path("userName").asText();
            password = body.path("password").asText();
            displayName = body.path("fullName").asText();
            email = body.path("email").asText();
            created = 201;
        } else if (product == Product.BITBUCKET && call.path.equals("/rest/api/1.0/admin/users")) {
            username = call.query.getOrDefault("name", "");
            password = call.query.getOrDefault("password", "");
            displayName = call.query.getOrDefault("displayName", username);
            email = call.query.getOrDefault("emailAddress", "");
            created = 204;
        } else {
            return false;
        }
        if (!call.caller.sysadmin) {
            send(call.exchange, 403, Map.of("message", "Only administrators create users"));
        } else if (username.isEmpty() || accounts.containsKey(username)) {
            send(call.exchange, 400, Map.of("message", "A new user needs a name no other user has"));
        } else {
            Account account = addAccount(username, password, displayName, email, false);
            send(call.exchange, created, Map.of("name", account.username, "key", account.username, "displayName", displayName));
        }
        return true;
    }

    /**
     * Serves what the Jira ITs call before their data restore: the server info, the test-kit import configuration and
     * the XML backup. The restore itself, which installs a licence, is always refused: no licence can be checked here.
     */
    private boolean jiraSetup(Call call) throws IOException {
        // the Jira home holds the export root in data-pipeline/export
        Path jiraHome = FileHelper.getExportPathForProduct(product).getParent().getParent();
        switch (call.path + " " + call.method()) {
            // Jira's serverInfo also returns fields such as serverTitle, versionNumbers and
            // serverTime. Here the answer has only baseUrl, version and buildNumber.
            case "/rest/api/2/serverInfo GET":
                send(call.exchange, 200, Map.of("baseUrl", product.getBaseUrl(), "version", JIRA_VERSION,
                        "buildNumber", JIRA_BUILD_NUMBER));
                return true;
            case "/rest/testkit-test/1.0/dataImport/importConfig GET":
                send(call.exchange, 200, Map.of("jiraHome", jiraHome.toString()));
                return true;
            case "/secure/admin/XmlBackup.jspa POST":
                String fileName = Path.of(call.form().getOrDefault("filename", "backup.zip")).getFileName().toString();
                Path backup = Files.createDirectories(jiraHome.resolve("export")).resolve(fileName);
                try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(backup))) {
                    zip.putNextEntry(new ZipEntry("entities.xml"));
                    zip.write(backupXml().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                send(call.exchange, 200, Map.of("backup", backup.toString()));
                return true;
            case "/rest/testkit-test/1.0/dataImport POST":
                send(call.exchange, 403, Map.of("message", "This Jira stand-in holds no licence and accepts none, so it"
                        + " refuses to restore data with a licence. Run the Jira ITs against a real Jira with its own licence."));
                return true;
            default:
                return false;
        }
    }

    /**
     * The stand-in's users as Jira backup entities.
     */
    private String backupXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<entity-engine-xml>\n");
        accounts.values().forEach(account -> xml.append("    <User id=\"").append(account.id)
                .append("\" userName=\"").append(xml(account.username))
                .append("\" displayName=\"").append(xml(account.displayName))
                .append("\" emailAddress=\"").append(xml(account.email)).append("\"/>\n"));
        return xml.append("</entity-engine-xml>\n").toString();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private void sendError(Call call, int status, String message, List<DiagnosticDescription> errors) throws IOException {
        send(call.exchange, status, new ErrorStatusResponse(status, message, errors));
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = status == 204 ? new byte[0] : mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

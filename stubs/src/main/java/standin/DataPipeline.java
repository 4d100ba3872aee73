/*
 * Unlike the Data Pipeline plugin, which exports a product's business entities such as Jira
 * issues, this stub writes one CSV file of the product's users per job, one row each with id, base
 * URL, name, display name and email.
 */
package standin;

import com.atlassian.business.insights.api.schema.SchemaStatus;
import com.atlassian.business.insights.core.ao.dao.entity.ExportProgressStatus;
import com.atlassian.business.insights.core.rest.model.CancellationStatusResponse;
import com.atlassian.business.insights.core.rest.model.Page;
import com.atlassian.business.insights.core.rest.model.PageRequest;
import com.atlassian.business.insights.core.rest.model.ProcessStatusConfigResponse;
import com.atlassian.business.insights.core.rest.model.ProcessStatusResponse;
import com.atlassian.business.insights.core.rest.model.SchemaResponse;
import com.atlassian.business.insights.core.util.DateConversionUtil;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.FileHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Stand-in for the Data Pipeline plugin inside the stand-in product: export jobs that write the product's users to
 * CSV files, the job history, the export root and the export schedule.
 */
final class DataPipeline {

    private static final String NODE_ID = "defaultNode";
    private static final DateTimeFormatter RUN_STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssSSS").withZone(ZoneOffset.UTC);
    private static final String[] USER_COLUMNS = {"user_id", "instance_url", "user_name", "user_fullname", "user_email"};
    private static final long SLICE_MS = 500;

    private final Product product;
    private final Supplier<List<Account>> users;
    private final boolean licensed;
    private final List<Job> jobs = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(DataPipeline::daemon);
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(DataPipeline::daemon);
    private Path customRoot;
    private int delaySeconds;
    private Schedule schedule;

    DataPipeline(Product product, Supplier<List<Account>> users, boolean licensed) {
        this.product = product;
        this.users = users;
        this.licensed = licensed;
        scheduler.scheduleWithFixedDelay(this::runScheduledExport, SLICE_MS, SLICE_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * An export schedule as the REST API sent it.
     */
    static final class Schedule {
        private final List<String> days;
        private final int repeatIntervalInWeeks;
        private final LocalTime time;
        private final String fromDate;
        private final int schemaVersion;
        private ZonedDateTime nextRun;

        Schedule(List<String> days, int repeatIntervalInWeeks, LocalTime time, String fromDate, int schemaVersion) {
            this.days = days;
            this.repeatIntervalInWeeks = repeatIntervalInWeeks;
            this.time = time;
            this.fromDate = fromDate;
            this.schemaVersion = schemaVersion;
        }
    }

    private final class Job {
        private final int id;
        private final Instant start = Instant.now();
        private final String exportFrom;
        private final boolean forced;
        private final int schemaVersion;
        private final Path root;
        private volatile ExportProgressStatus status = ExportProgressStatus.STARTED;
        private volatile Instant finished;
        private volatile int entities;
        private volatile boolean cancelRequested;

        Job(int id, Instant exportFrom, boolean forced, int schemaVersion, Path root) {
            this.id = id;
            this.exportFrom = DateConversionUtil.formatToIso(exportFrom.truncatedTo(ChronoUnit.MINUTES), ZoneOffset.UTC);
            this.forced = forced;
            this.schemaVersion = schemaVersion;
            this.root = root;
        }

        void finish(ExportProgressStatus finalStatus) {
            finished = Instant.now();
            status = finalStatus;
        }

        ProcessStatusResponse toResponse() {
            ExportProgressStatus current = status;
            boolean running = current == ExportProgressStatus.STARTED;
            return new ProcessStatusResponse(id, current, NODE_ID, DateConversionUtil.formatToIso(start, ZoneOffset.UTC),
                    current == ExportProgressStatus.COMPLETED ? DateConversionUtil.formatToIso(finished, ZoneOffset.UTC) : null,
                    current == ExportProgressStatus.CANCELLED ? DateConversionUtil.formatToIso(finished, ZoneOffset.UTC) : null,
                    new ProcessStatusConfigResponse(exportFrom, forced),
                    schemaResponse(schemaVersion, product.getSupportedSchemaVersions().get(schemaVersion)),
                    running ? null : new ProcessStatusResponse.Statistics(entities, entities),
                    root.toString(), null, null);
        }
    }

    boolean isLicensed() {
        return licensed;
    }

    /**
     * Registers a job and starts it; the answer is the job as just created.
     */
    synchronized ProcessStatusResponse startExport(Instant exportFrom, boolean forced, int schemaVersion) {
        Job job = new Job(jobs.size() + 1, exportFrom, forced, schemaVersion, exportRoot());
        jobs.add(job);
        ProcessStatusResponse created = job.toResponse();
        workers.execute(() -> export(job));
        return created;
    }

    /**
     * The latest job, or a status with every field null when there has been none.
     */
    synchronized ProcessStatusResponse latest() {
        return jobs.isEmpty()
                ? new ProcessStatusResponse(null, null, null, null, null, null, null, null, null, null, null, null)
                : jobs.get(jobs.size() - 1).toResponse();
    }

    synchronized Page<ProcessStatusResponse> history(int offset, int limit) {
        List<ProcessStatusResponse> values = jobs.stream()
                .sorted(Comparator.comparingInt((Job job) -> job.id).reversed())
                .skip(offset)
                .limit(limit)
                .map(Job::toResponse)
                .collect(Collectors.toList());
        boolean lastPage = offset + limit >= jobs.size();
        return new Page<>(values.size(), offset, limit, lastPage, lastPage ? null : new PageRequest(offset + limit, limit), values);
    }

    /**
     * Asks the given job, or without an id the latest running one, to stop.
     */
    synchronized CancellationStatusResponse cancel(Integer jobId) {
        Optional<Job> job = jobs.stream()
                .filter(candidate -> jobId == null ? candidate.status == ExportProgressStatus.STARTED : candidate.id == jobId)
                .reduce((first, second) -> second);
        if (job.isEmpty()) {
            return new CancellationStatusResponse(jobId, CancellationStatusResponse.Status.WARNING,
                    jobId == null ? "There is no export in progress." : "This job doesn't exist.");
        }
        if (job.get().status != ExportProgressStatus.STARTED) {
            return new CancellationStatusResponse(jobId, CancellationStatusResponse.Status.WARNING,
                    "This job has already been completed.");
        }
        job.get().cancelRequested = true;
        return new CancellationStatusResponse(job.get().id, CancellationStatusResponse.Status.OK,
                "The export is being cancelled.");
    }

    /**
     * Stops every running job, as disabling the plugin does.
     */
    synchronized void cancelAll() {
        jobs.forEach(job -> job.cancelRequested = true);
    }

    List<SchemaResponse> schemas() {
        return product.getSupportedSchemaVersions().entrySet().stream()
                .map(entry -> schemaResponse(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    synchronized Path exportRoot() {
        return customRoot != null ? customRoot : FileHelper.getExportPathForProduct(product);
    }

    synchronized boolean hasCustomRoot() {
        return customRoot != null;
    }

    /**
     * Sets {@code path/data-pipeline/export} as the export root after creating it; null restores the default root.
     */
    synchronized void setCustomRoot(String path) throws IOException {
        if (path == null) {
            customRoot = null;
            return;
        }
        Path root = Path.of(path).resolve("data-pipeline").resolve("export").toAbsolutePath();
        Files.createDirectories(root);
        customRoot = root;
    }

    synchronized void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    synchronized void setSchedule(Schedule newSchedule) {
        newSchedule.nextRun = nextRun(newSchedule, ZonedDateTime.now(ZoneId.systemDefault()), false);
        schedule = newSchedule;
    }

    synchronized void deleteSchedule() {
        schedule = null;
    }

    /**
     * The schedule as {@code GET /config/schedule} shows it; empty when there is none.
     */
    synchronized Map<String, Object> scheduleView() {
        Map<String, Object> view = new LinkedHashMap<>();
        if (schedule != null) {
            view.put("days", schedule.days);
            view.put("repeatIntervalInWeeks", schedule.repeatIntervalInWeeks);
            view.put("time", schedule.time.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            view.put("fromDate", schedule.fromDate);
            view.put("nextRunTime", DateConversionUtil.formatToIso(schedule.nextRun.toInstant(), ZoneId.systemDefault()));
            view.put("schema", schemaResponse(schedule.schemaVersion,
                    product.getSupportedSchemaVersions().get(schedule.schemaVersion)));
        }
        return view;
    }

    void stop() {
        scheduler.shutdownNow();
        workers.shutdownNow();
    }

    private synchronized void runScheduledExport() {
        if (schedule == null || ZonedDateTime.now().isBefore(schedule.nextRun)) {
            return;
        }
        schedule.nextRun = nextRun(schedule, schedule.nextRun, true);
        if (licensed) {
            startExport(DateConversionUtil.parseIsoOffsetDatetime(schedule.fromDate), false, schedule.schemaVersion);
        }
    }

    /**
     * The first selected day at the schedule's time after the given moment. After a run, a schedule repeating every
     * few weeks skips to its next week once the current week's days are done.
     */
    private static ZonedDateTime nextRun(Schedule schedule, ZonedDateTime after, boolean afterRun) {
        for (int day = 0; day <= 7; day++) {
            ZonedDateTime candidate = after.toLocalDate().plusDays(day).atTime(schedule.time).atZone(after.getZone());
            String dayToken = candidate.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
            if (candidate.isAfter(after) && schedule.days.contains(dayToken)) {
                boolean sameWeek = candidate.with(DayOfWeek.MONDAY).toLocalDate().equals(after.with(DayOfWeek.MONDAY).toLocalDate());
                return afterRun && !sameWeek ? candidate.plusWeeks(schedule.repeatIntervalInWeeks - 1L) : candidate;
            }
        }
        throw new IllegalStateException("A schedule without days never runs");
    }

    private void export(Job job) {
        String stamp = RUN_STAMP.format(job.start);
        Path run = job.root.resolve("job" + job.id + "_" + stamp);
        try {
            Files.createDirectories(run);
            Path file = run.resolve("users_job" + job.id + "_" + stamp + ".csv");
            try (CSVPrinter printer = CSVFormat.DEFAULT.builder().setHeader(USER_COLUMNS).get()
                    .print(file, StandardCharsets.UTF_8)) {
                for (Account account : users.get()) {
                    if (job.cancelRequested) {
                        break;
                    }
                    printer.printRecord(account.id, product.getBaseUrl(), account.username, account.displayName, account.email);
                    printer.flush();
                    job.entities++;
                    if (job.entities == 1) {
                        pause(job);
                    }
                }
            }
            job.finish(job.cancelRequested ? ExportProgressStatus.CANCELLED : ExportProgressStatus.COMPLETED);
        } catch (IOException | RuntimeException e) {
            job.finish(ExportProgressStatus.FAILED);
        }
    }

    /**
     * Waits the configured delay in short slices, ending early when the job is cancelled.
     */
    private void pause(Job job) {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delaySeconds);
        while (!job.cancelRequested && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(Math.min(SLICE_MS, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static SchemaResponse schemaResponse(int version, Boolean deprecated) {
        return new SchemaResponse(version, Boolean.TRUE.equals(deprecated) ? SchemaStatus.DEPRECATED : SchemaStatus.ACTIVE);
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in-data-pipeline");
        thread.setDaemon(true);
        return thread;
    }
}

/*
 * Keeps a license file in the IDE config directory, checks it, replaces it with server content and
 * runs periodic license checks and notifications while licensed projects are open. Activation
 * (activateOnline, requestTrial) fetches content from LsService and passes it to activateSif,
 * which classifies it with checkSifContent and writes it to getSifFilePath. Every later check
 * re-reads and re-decodes that file through decodeSubscriptionInfo rather than caching it.
 * startSchedules and allAcceptableProjectsClosed start and stop five single-thread executors. The
 * online check and checkIdeActivity share the ideActive flag, so the server is polled again only
 * after a focused frame has been seen. Notifications consult LicensingConfigState flags so each
 * stage is announced once.
 */
package ru.sydevex.license.checker.licensing.sm;

import com.google.common.base.Strings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;

import java.awt.Frame;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import kotlin.Unit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.RestService;

import ru.sydevex.license.checker.licensing.LicensingConfigState;
import ru.sydevex.license.checker.licensing.SidUtils;
import ru.sydevex.license.checker.licensing.api.CheckTrialAvailableResponse;
import ru.sydevex.license.checker.licensing.api.LicenseInfoResponse;
import ru.sydevex.license.checker.licensing.api.LsRepo;
import ru.sydevex.license.checker.licensing.api.LsService;
import ru.sydevex.license.checker.licensing.events.SubscriptionActivatedListener;
import ru.sydevex.license.checker.licensing.free.RenewalDialogKt;
import ru.sydevex.license.checker.licensing.free.RenewalDialogMode;
import ru.sydevex.license.checker.licensing.free.RenewalDialogSource;
import ru.sydevex.license.checker.licensing.lc.ActivationResult;
import ru.sydevex.license.checker.licensing.lc.SubscriptionFileError;
import ru.sydevex.license.checker.licensing.lc.SubscriptionNotificationsListener;
import ru.sydevex.license.checker.licensing.su.SubscriptionDateUtils;
import ru.sydevex.license.checker.licensing.su.SubscriptionUtils;
import ru.sydevex.license.checker.licensing.ui.LicenseFlowKt;
import ru.sydevex.license.checker.licensing.um.MachineIdProvider;
import ru.sydevex.license.checker.licensing.um.event.ConcurrentLicenseServerUsageEvent;
import ru.sydevex.license.checker.product.OpenIdeProduct;

/**
 * One instance per application, obtained through getInstance. The fields keep the executors and
 * the cached location id across stop and start cycles of the schedules.
 */
@Service(Service.Level.APP)
public final class SubscriptionManager {

    public static final String STUDIO_SUBS_LOG = new String(new byte[]{115, 116, 117, 100, 105, 111, 46, 115, 117, 98, 115, 46, 108, 111, 103});
    public static final String OPENIDE_URL = "https://vendor.example";

    public static final String PRO_URL = "https://vendor.example/pro";
    public static final String EXTENDED_TRIAL_EXPIRED_URL = "https://vendor.example/extended-trial-expired";
    public static final String CONTACTS_URL = "https://vendor.example/contacts";
    public static final String STORE_URL = PRO_URL;
    public static final String EDUCATION_URL = "https://vendor.example/education";
    public static final String CHAMPIONS_URL = "https://vendor.example/champions";
    public static final String PRO_DEVS_URL = "https://vendor.example/pro-devs";
    public static final String PRICES_URL = "https://vendor.example/prices";
    public static final String TG_BOT_URL = "https://t.me/example_bot";
    public static final String TG_BOT_SUBSCRIBE_URL = TG_BOT_URL + "?start=subscribe";
    public static final String TG_BOT_STORIES_URL = TG_BOT_URL + "?start=stories";

    private static final Logger log = Logger.getInstance(SubscriptionManager.class);
    /**
     * Delay in minutes for the online and offline checks. scheduleWithFixedDelay counts it from
     * the end of one run to the start of the next, so a slow server call pushes later runs back.
     */
    private static final int SUBSCRIPTION_CHECK_INTERVAL_MIN = 30;
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Exact character count that stored or received content must have. Any other length is
     * reported as INVALID_FILE before decoding is tried.
     */
    private static final int SIF_LENGTH = 354;
    /**
     * Upper bounds of the bands (7,14], (3,7], (2,3], (1,2] and (0,1] that
     * subscriptionAboutToExpireNotification uses for remaining days.
     */
    private static final int DAYS_TO_EXPIRATION_14 = 14;
    private static final int DAYS_TO_EXPIRATION_07 = 7;
    private static final int DAYS_TO_EXPIRATION_03 = 3;
    private static final int DAYS_TO_EXPIRATION_02 = 2;
    private static final int DAYS_TO_EXPIRATION_01 = 1;
    /**
     * Set by the first getLocationId call and never cleared, so the same value is sent for the
     * life of this instance.
     */
    private String locationId;
    /**
     * Each executor is created lazily by its schedule method and replaced only once it is shut
     * down or terminated, so repeated startSchedules calls don't queue duplicate tasks.
     */
    private ScheduledExecutorService onlineCheckExecutorService;
    private ScheduledExecutorService offlineCheckExecutorService;
    private ScheduledExecutorService ideActivityCheckExecutorService;
    private ScheduledExecutorService subscriptionAboutToExpireNotificationService;
    private ScheduledExecutorService subscriptionBannedNotificationService;
    private final LicensingConfigState configState;

    /**
     * The two patterns together accept text with no space character and only 7-bit ASCII.
     * matches() requires the whole string to fit. Both accept the empty string, which the length
     * check then rejects.
     */
    private static final Pattern base64PatternHaveNotSpace = Pattern.compile("[^ ]*");
    private static final Pattern base64PatternOnlyAsciiSequence = Pattern.compile("[\\x00-\\x7F]*");

    /**
     * Set true on start and by checkIdeActivity when a frame is focused. Cleared at the end of an
     * online check. While it is false, checkSubscriptionOnline skips the server call.
     */
    private final AtomicBoolean ideActive = new AtomicBoolean(true);
    /**
     * Counts online checks since the last start. It decides when a concurrent-usage event may be
     * posted.
     */
    private final AtomicInteger checkCount = new AtomicInteger(0);

    /**
     * Registry key that gates every server call from the scheduled online check and from
     * refreshSubscriptionInfo.
     */
    public static final String CHECK_ONLINE_LICENSE_KEY = "openide.license.online.verification.enabled";

    /**
     * Reads the config state once. The notification methods read and set its shown flags.
     */
    public SubscriptionManager() {
        this.configState = LicensingConfigState.getInstance();
    }

    public static SubscriptionManager getInstance() {
        return ApplicationManager.getApplication().getService(SubscriptionManager.class);
    }

    /**
     * Starts the schedules only when SubscriptionUtils reports a license. Without one nothing runs
     * until subscriptionActivated is called.
     */
    public void firstAcceptableProjectImported() {
        boolean hasLicense = SubscriptionUtils.Companion.hasLicense();
        if (!hasLicense) {
            return;
        }
        startSchedules();
    }

    /**
     * Starts the schedules unconditionally. If they are already running, this only resets
     * ideActive and checkCount, because each schedule method keeps a live executor.
     */
    public void subscriptionActivated() {
        startSchedules();
    }

    /**
     * The flags are reset before scheduling so that the online task, whose first run has no delay,
     * sees an active IDE and a zero count.
     */
    private void startSchedules() {
        subLog(it -> it.debug("Start schedules"));
        ideActive.set(true);
        checkCount.set(0);
        scheduleOnlineSubscriptionCheck();
        scheduleOfflineSubscriptionCheck();
        scheduleIdeActivityCheck();
        scheduleSubscriptionAboutToExpireCheck();
        scheduleSubscriptionBannedCheck();
    }

    /**
     * Does nothing when the registry key is off. Otherwise the first check runs at once and then
     * every 30 minutes.
     */
    private void scheduleOnlineSubscriptionCheck() {
        if (!Registry.is(CHECK_ONLINE_LICENSE_KEY)) return;
        if (onlineCheckExecutorService == null || onlineCheckExecutorService.isShutdown() || onlineCheckExecutorService.isTerminated()) {
            onlineCheckExecutorService = Executors.newSingleThreadScheduledExecutor();
            onlineCheckExecutorService.scheduleWithFixedDelay(
                    this::checkSubscriptionOnline, 0, SUBSCRIPTION_CHECK_INTERVAL_MIN, TimeUnit.MINUTES
            );
        }
    }

    /**
     * The first run comes one minute after the schedules start. By then the immediate online check
     * has had time to refresh the file.
     */
    private void scheduleOfflineSubscriptionCheck() {
        if (offlineCheckExecutorService == null || offlineCheckExecutorService.isShutdown() || offlineCheckExecutorService.isTerminated()) {
            offlineCheckExecutorService = Executors.newSingleThreadScheduledExecutor();
            offlineCheckExecutorService.scheduleWithFixedDelay(
                    this::checkSubscriptionOffline, 1, SUBSCRIPTION_CHECK_INTERVAL_MIN, TimeUnit.MINUTES
            );
        }
    }

    /**
     * Polls every 60 seconds after 30 seconds. This poll is what sets ideActive again between
     * online checks.
     */
    private void scheduleIdeActivityCheck() {
        if (ideActivityCheckExecutorService == null || ideActivityCheckExecutorService.isShutdown() || ideActivityCheckExecutorService.isTerminated()) {
            ideActivityCheckExecutorService = Executors.newSingleThreadScheduledExecutor();
            ideActivityCheckExecutorService.scheduleWithFixedDelay(this::checkIdeActivity, 30, 60, TimeUnit.SECONDS);
        }
    }

    /**
     * Checks remaining days hourly, starting one minute after the schedules start.
     */
    private void scheduleSubscriptionAboutToExpireCheck() {
        if (subscriptionAboutToExpireNotificationService == null || subscriptionAboutToExpireNotificationService.isShutdown() || subscriptionAboutToExpireNotificationService.isTerminated()) {
            subscriptionAboutToExpireNotificationService = Executors.newSingleThreadScheduledExecutor();
            subscriptionAboutToExpireNotificationService.scheduleWithFixedDelay(
                    this::subscriptionAboutToExpireNotification, 1, 60, TimeUnit.MINUTES
            );
        }
    }

    /**
     * Checks the ban flag every 30 minutes, starting after the first 30.
     */
    private void scheduleSubscriptionBannedCheck() {
        if (subscriptionBannedNotificationService == null || subscriptionBannedNotificationService.isShutdown() || subscriptionBannedNotificationService.isTerminated()) {
            subscriptionBannedNotificationService = Executors.newSingleThreadScheduledExecutor();
            subscriptionBannedNotificationService.scheduleWithFixedDelay(
                    this::subscriptionBannedNotification, 30, 30, TimeUnit.MINUTES
            );
        }
    }

    /**
     * shutdownNow interrupts the online and activity tasks. The other three use shutdown, so a run
     * in progress finishes but no more are queued. Because the schedule methods recreate executors
     * that are shut down, a later startSchedules starts everything again.
     */
    public void allAcceptableProjectsClosed() {
        subLog(it -> it.debug("Stop schedules"));
        if (onlineCheckExecutorService != null) onlineCheckExecutorService.shutdownNow();
        if (offlineCheckExecutorService != null) offlineCheckExecutorService.shutdown();
        if (ideActivityCheckExecutorService != null) ideActivityCheckExecutorService.shutdownNow();
        if (subscriptionAboutToExpireNotificationService != null) subscriptionAboutToExpireNotificationService.shutdown();
        if (subscriptionBannedNotificationService != null) subscriptionBannedNotificationService.shutdown();
    }

    /**
     * Classifies the file at the fixed path returned by getSifFilePath.
     */
    public @NotNull SubscriptionFileError checkSubscriptionInfoFile () {
        return checkSubscriptionInfoFile(getSifFilePath());
    }

    /**
     * A missing file maps to FILE_NOT_FOUND. A read failure is not mapped to a code; it escapes as
     * the RuntimeException from readString.
     */
    @NotNull
    private SubscriptionFileError checkSubscriptionInfoFile (Path sifPath) {
        if (!Files.exists(sifPath)) {
            return SubscriptionFileError.FILE_NOT_FOUND;
        }
        String sifContent = readString(sifPath);
        return checkSifContent(sifContent);
    }

    /**
     * Reads the whole file as UTF-8 and rethrows IOException unchecked, so callers need not
     * declare it.
     */
    public static String readString(Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Covers format, length and decoding only. Unlike checkSifContent it ignores product, expiry
     * and ban, so server content that is expired or banned still counts as valid here.
     */
    private boolean isInvalidSifFileContent (String sifContent) {
        return isInvalidSifContent(sifContent)
                || isInvalidSifLength(sifContent)
                || decodeSubscriptionInfo(sifContent) == null;
    }

    /**
     * The checks run in a fixed order: format and length, decoding, product, expiry, ban, free
     * type. A file that is both expired and banned therefore reports an expiry error. FREE_OFFLINE
     * is returned only for a free key that is current and not banned.
     */
    @NotNull
    private SubscriptionFileError checkSifContent(String sifContent) {
        if (isInvalidSifContent(sifContent) || isInvalidSifLength(sifContent)) {
            return SubscriptionFileError.INVALID_FILE;
        }
        SubscriptionInfo subscriptionInfo = decodeSubscriptionInfo(sifContent);

        if (subscriptionInfo == null) {
            return SubscriptionFileError.INVALID_FILE;
        }

        if (!subscriptionInfo.coversCurrentProduct()) {
            return SubscriptionFileError.WRONG_TYPE;
        }

        if (subscriptionInfo.isExpired()) {
            if (subscriptionInfo.isTrial()) {
                return SubscriptionFileError.TRIAL_SUBSCRIPTION_EXPIRED;
            }
            return SubscriptionFileError.SUBSCRIPTION_EXPIRED;
        }

        if (subscriptionInfo.isBanned()) {
            return SubscriptionFileError.SUBSCRIPTION_BANNED;
        }

        if (subscriptionInfo.isFreeOfflineKey()) {
            return SubscriptionFileError.FREE_OFFLINE;
        }

        return SubscriptionFileError.NO_ERROR;
    }

    /**
     * Fetches content for the sid and passes it to activateSif. Any IOException, including one
     * from writing the file, maps to SERVER_NOT_RESPOND. Every other exception maps to
     * ACTIVATION_FAILED.
     */
    @RequiresBackgroundThread
    public ActivationResult activateOnline(String sid) {
        try {
            String sifContent = requestSIF(sid).getContent();
            return activateSif(sifContent);
        } catch (IOException e) {
            log.warn("Failed activate license", e);
            return ActivationResult.SERVER_NOT_RESPOND;
        } catch (Exception e) {
            log.warn("Failed activate license", e);
            return ActivationResult.ACTIVATION_FAILED;
        }
    }

    /**
     * Same flow as activateOnline, but the server issues trial content tied to this machine's
     * location id.
     */
    @RequiresBackgroundThread
    public ActivationResult requestTrial(String sid) {
        try {
            String sifContent = LsService.getInstance().requestToLsBlocking(
                    (LsRepo repo) -> repo.activateTrialLicense(sid, getLocationId())).getContent();
            return activateSif(sifContent);
        } catch (IOException e) {
            log.warn("Failed activate trial", e);
            return ActivationResult.SERVER_NOT_RESPOND;
        } catch (Exception e) {
            log.warn("Failed activate trial", e);
            return ActivationResult.ACTIVATION_FAILED;
        }
    }

    /**
     * Unlike the activation methods, this one logs a failure and then rethrows it, so callers must
     * handle the exception.
     */
    public CheckTrialAvailableResponse checkTrialAvailable() {
        try {
            return LsService.getInstance().requestToLsBlocking(
                    (LsRepo repo) -> repo.checkTrialAvailable(getLocationId()));
        } catch (Exception e) {
            log.warn("Failed check trial", e);
            throw e;
        }
    }

    /**
     * The file is left untouched only for empty content, INVALID_FILE and WRONG_TYPE. Every other
     * result, expired or banned included, is written over the existing file before the return
     * value is chosen. getBytes uses the default charset, but the pattern check has already
     * limited the content to ASCII.
     */
    public ActivationResult activateSif(String sifContent) throws IOException {
        if (!Strings.isNullOrEmpty(sifContent)) {
            SubscriptionFileError subscriptionFileError = checkSifContent(sifContent);
            if (subscriptionFileError == SubscriptionFileError.INVALID_FILE) {
                subLog(it -> it.warn("Invalid SIF content, not saving to disk"));
                return ActivationResult.ACTIVATION_FAILED;
            }
            if (subscriptionFileError == SubscriptionFileError.WRONG_TYPE) {
                subLog(it -> it.warn("SIF issued for another product, not saving to disk"));
                return ActivationResult.WRONG_PRODUCT;
            }
            Path sifPath = getSifFilePath();
            Files.write(sifPath, sifContent.getBytes());
            // A free offline key counts as a successful activation just like a fully valid file.
            if (subscriptionFileError == SubscriptionFileError.NO_ERROR) {
                return ActivationResult.SUCCESS;
            } else if (subscriptionFileError == SubscriptionFileError.FREE_OFFLINE) {
                return ActivationResult.SUCCESS;
            } else {
                return ActivationResult.INVALID_SUBSCRIPTION;
            }
        } else {
            subLog(it -> it.warn("Empty response"));
            return ActivationResult.ACTIVATION_FAILED;
        }
    }

    /**
     * Free offline keys are never checked online. A missing or undecodable file skips the request
     * because isCheckedOnline rejects it. Every run that passes those early returns, the sid check
     * included, clears ideActive, even if the request failed. The next run then calls the server
     * only after checkIdeActivity has seen a focused frame.
     */
    @RequiresBackgroundThread
    public void checkSubscriptionOnline(){
        if (!Registry.is(CHECK_ONLINE_LICENSE_KEY)) return;
        if (!ideActive.get()) {
            subLog(it -> it.debug("IDE is not active. Skip subscription check."));
            return;
        }
        SubscriptionFileError error = checkSubscriptionInfoFile();
        if (error == SubscriptionFileError.FREE_OFFLINE) {
            return;
        }
        if (isCheckedOnline(error)) {
            String sid = getSubscriptionID();
            if (sid == null) return;
            try {
                LicenseInfoResponse licenseInfoResponse = requestSIF(sid);
                int count = checkCount.incrementAndGet();
                // Example: if the server reports concurrent use every time, count is 1 and then 2,
                // so the first event is posted on the third check. Resetting the count to 1 makes
                // the next increment 2, so later events come every second check.
                if (licenseInfoResponse.getConcurrentUsageCount() > 0 && count > 2) {
                    String licenseNo = SidUtils.licenseNo(sid);
                    new ConcurrentLicenseServerUsageEvent(licenseNo).post();
                    checkCount.set(1);
                }
                saveSifFromServer(licenseInfoResponse.getContent());
            } catch (Exception e) {
                logWarning(e);
            }
        }
        ideActive.set(false);
    }

    /**
     * Same fetch and save as the online check, but without the ideActive gate and without
     * counting. checkSubscriptionOffline uses it to try to renew an expired file.
     */
    @RequiresBackgroundThread
    public void refreshSubscriptionInfo() {
        if (!Registry.is(CHECK_ONLINE_LICENSE_KEY)) return;
        if (!isCheckedOnline(checkSubscriptionInfoFile())) {
            return;
        }
        String sid = getSubscriptionID();
        if (sid == null) return;
        try {
            LicenseInfoResponse licenseInfoResponse = requestSIF(sid);
            saveSifFromServer(licenseInfoResponse.getContent());
        } catch (Exception e) {
            logWarning(e);
        }
    }

    /**
     * WRONG_TYPE is included so a file issued for another product can be replaced from the server.
     * Missing and undecodable files are excluded because they yield no sid, and free offline keys
     * are excluded too.
     */
    private static boolean isCheckedOnline (SubscriptionFileError error) {
        return error == SubscriptionFileError.NO_ERROR
                || error == SubscriptionFileError.SUBSCRIPTION_EXPIRED
                || error == SubscriptionFileError.TRIAL_SUBSCRIPTION_EXPIRED
                || error == SubscriptionFileError.SUBSCRIPTION_BANNED
                || error == SubscriptionFileError.WRONG_TYPE;
    }

    /**
     * An empty or malformed response keeps the stored file. The activation event is published only
     * when writeSifFromServer reports that the write turned an inactive file into a valid one.
     */
    private void saveSifFromServer(String sifContentFromServer) throws IOException {
        if (Strings.isNullOrEmpty(sifContentFromServer)) {
            return;
        }
        if (isInvalidSifFileContent(sifContentFromServer)) {
            subLog(it -> it.warn("Server returned invalid SIF content, keeping existing license file"));
            return;
        }
        if (writeSifFromServer(sifContentFromServer)) {
            SubscriptionActivatedListener.syncPublisher().subscriptionActivated();
        }
    }

    /**
     * Synchronized so that two callers, such as the online check and refreshSubscriptionInfo,
     * cannot interleave the read, compare and write steps. The previous state is captured before
     * the write. Example: a SUBSCRIPTION_EXPIRED file replaced by one with a later end date resets
     * the expiration notices and returns true, because the file now checks as NO_ERROR.
     */
    private synchronized boolean writeSifFromServer(String sifContentFromServer) throws IOException {
        SubscriptionInfo previous = decodeSubscriptionInfo();
        boolean wasActive = checkSubscriptionInfoFile() == SubscriptionFileError.NO_ERROR;
        Files.write(getSifFilePath(), sifContentFromServer.getBytes());
        if (isProlonged(previous, decodeSubscriptionInfo(sifContentFromServer))) {
            configState.resetExpirationNotifications();
        }
        return !wasActive && checkSubscriptionInfoFile() == SubscriptionFileError.NO_ERROR;
    }

    /**
     * Requires both values and a strictly later end date. An unreadable previous file or an
     * identical end date does not reset the notices.
     */
    private static boolean isProlonged(@Nullable SubscriptionInfo previous, @Nullable SubscriptionInfo actual) {
        return previous != null && actual != null && actual.getEndDate().after(previous.getEndDate());
    }

    /**
     * This method only ever sets the flag back to true. Clearing it is left to
     * checkSubscriptionOnline.
     */
    public void checkIdeActivity() {
        if (!ideActive.get() && hasActiveFrame()) {
            ideActive.set(true);
        }
    }

    /**
     * Checks every AWT frame in the process, not just frames of licensed projects.
     */
    private boolean hasActiveFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A blocking call that sends the sid together with the cached location id.
     */
    @NotNull
    private LicenseInfoResponse requestSIF(String sid) throws IOException {
        return LsService.getInstance().requestToLsBlocking(
                (LsRepo repo) -> repo.getLicenseInfo(sid, getLocationId()));
    }

    /**
     * Any length other than exactly 354 characters is rejected, with no tolerance for a trailing
     * newline.
     */
    private boolean isInvalidSifLength(String base64Content) {
        return base64Content.length() != SIF_LENGTH;
    }

    private static boolean isInvalidSifContent(String base64Content) {
        return !base64PatternHaveNotSpace.matcher(base64Content).matches()
                || !base64PatternOnlyAsciiSequence.matcher(base64Content).matches();
    }

    /**
     * Prefers the value from MachineIdProvider and falls back to the computed legacy id. Either
     * way the result is cached in locationId.
     */
    @NotNull
    public String getLocationId() {
        if (locationId != null) return locationId;
        String lid = MachineIdProvider.getLidValue();
        if (lid == null) {
            lid = calculateLegacyLocationId();
        }
        locationId = lid;
        return locationId;
    }

    /**
     * Takes the MD5 hex of the user name, host name and a hash of the hardware address joined
     * together, so the result is always 32 hex characters. Lookup failures are logged and leave
     * the host name empty and the address hash unset.
     */
    private String calculateLegacyLocationId() {
        String macAddress = null;
        String machineName = null;
        try {
            InetAddress address = InetAddress.getLocalHost();
            machineName = address.getHostName();
            NetworkInterface ni = NetworkInterface.getByInetAddress(address);
            if (ni != null) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null) {
                    macAddress = DigestUtils.md5Hex(mac);
                }
            }
        } catch (Exception e) {
            logWarning(e);
        }
        // When the address can't be read, the hash of a fixed six-byte array is used instead. All
        // such machines share this part of the input.
        if (macAddress == null) macAddress = DigestUtils.md5Hex(new byte[] {1,1,1,1,1,1});
        String result = getUserName() + (machineName != null ? machineName : "") + macAddress;
        return DigestUtils.md5Hex(result.getBytes());
    }

    /**
     * Returns the first system property if it is non-blank, otherwise the second. If the second is
     * also unset, this returns null, and the string concatenation in calculateLegacyLocationId
     * inserts the text "null".
     */
    private String getUserName() {
        String customUser = System.getProperty(new String(new byte[]{115,116,117,100,105,111,46,99,117,115,116,111,109,46,117,115,101,114}));
        if (StringUtils.isNotBlank(customUser)) {
            return customUser;
        }
        return System.getProperty(new String(new byte[]{117,115,101,114,46,110,97,109,101}));
    }

    /**
     * The file name is fixed and sits directly under the IDE config path, so each IDE
     * configuration has its own license file.
     */
    public Path getSifFilePath() {
        String sifFileName = new String(new byte[]{111,112,101,110,105,100,101,83,105,102,46,100,97,116});
        return Paths.get(PathManager.getConfigPath(), sifFileName);
    }

    /**
     * Returns null when the file is missing. A read error escapes unchecked from readString.
     */
    @Nullable
    public SubscriptionInfo decodeSubscriptionInfo() {
        Path sifPath = getSifFilePath();
        if (!Files.exists(sifPath)) {
            return null;
        }
        String sifContent = readString(sifPath);
        return decodeSubscriptionInfo(sifContent);
    }

    /**
     * Decoding is tried with the first modulus. If that throws, the second is tried, and its
     * result is accepted only when the product set is exactly the OPENIDEJE license code. Content
     * that fails with both is reported by logging only the first failure. Bad content never throws
     * out of this method; it returns null.
     */
    @Nullable
    public SubscriptionInfo decodeSubscriptionInfo(String sifContent) {
        BigInteger openIdeProModulus = new BigInteger("20298177255403029429841173918891793174937338949208282468922845178747795163474952562132249009737233718407721326373331847669008395465085798135468899720710314060334847042348726613993219623224824722427547329659593368893785441124399329586252354362767301207754022217657093277106755550103908485083980387911080232781409891485738593449622222755923710339460057881885910232222552180571232114800680599581299787859208761086486882975246702690319387052375311387041551724318704184887916890594599451763220013625054922942488952706356099536557687333425050711810201970221703129459259306614092592798147083844772820711599821362749550718979");
        BigInteger openIdeJeModulus = new BigInteger("22546306501485832403579347663477723943082668366508555345323179663549591266861218014351460750305189210735020540496934612696770438847114830047875375630172112853109392615317313229654185079346636442831951324069888574781338724349834452274408257629626190841327090317402508666305276438342800021483717544947913337269010794194253186779984737841773603642069539333826792316561580317034552205853887683134008410134866434123400405124035435601452313234037475660771676558758680405640450679504645545107212622665658044181581469687270708813069150148933702062265734091065202744803455968089229497932207420449337004793900061697453991625417");
        try {
            return decodeSubscriptionInfo(sifContent, openIdeProModulus);
        } catch (Exception openIdeProKeyFailure) {
            try {
                SubscriptionInfo subscriptionInfo = decodeSubscriptionInfo(sifContent, openIdeJeModulus);
                if (subscriptionInfo.coversOnly(OpenIdeProduct.OPENIDEJE.getLicenseCode())) {
                    return subscriptionInfo;
                }
                subLog(it -> it.warn("SIF signed with the OpenIDEJE key claims another product"));
                return null;
            } catch (Exception ignored) {
                logWarning(openIdeProKeyFailure);
                return null;
            }
        }
    }

    /**
     * Resolves every class and method by name at runtime from the strings above. It builds a key
     * from the modulus and exponent 65537, initialises the cipher with the constant 2 and that
     * key, passes the text through the decode method and then the doFinal method, and reads the
     * UTF-8 result as Properties. Any failure on the way, including a SubscriptionInfo missing
     * required fields, reaches the caller as an exception.
     */
    private SubscriptionInfo decodeSubscriptionInfo(String sifContent, BigInteger modulus) throws Exception {
        BigInteger exponent = new BigInteger("65537");
        String rsaPublicKeySpecClassName = new String(new byte[]{106,97,118,97,46,115,101,99,117,114,105,116,121,46,115,112,101,99,46,82,83,65,80,117,98,108,105,99,75,101,121,83,112,101,99});
        String keyFactoryClassName = new String(new byte[]{106,97,118,97,46,115,101,99,117,114,105,116,121,46,75,101,121,70,97,99,116,111,114,121});
        String getInstanceMethodName = new String(new byte[]{103,101,116,73,110,115,116,97,110,99,101});
        String rsaAlgorithm = new String(new byte[]{82,83,65});
        String generatePublicMethodName = new String(new byte[]{103,101,110,101,114,97,116,101,80,117,98,108,105,99});
        String keySpecClassName = new String(new byte[]{106,97,118,97,46,115,101,99,117,114,105,116,121,46,115,112,101,99,46,75,101,121,83,112,101,99});
        String cipherClassName = new String(new byte[]{106,97,118,97,120,46,99,114,121,112,116,111,46,67,105,112,104,101,114});
        String keyClassName = new String(new byte[]{106,97,118,97,46,115,101,99,117,114,105,116,121,46,75,101,121});
        String base64ClassName = new String(new byte[]{111,114,103,46,97,112,97,99,104,101,46,99,111,109,109,111,110,115,46,99,111,100,101,99,46,98,105,110,97,114,121,46,66,97,115,101,54,52});
        String decodeBase64MethodName = new String(new byte[]{100,101,99,111,100,101,66,97,115,101,54,52});
        String doFinalMethodName = new String(new byte[]{100,111,70,105,110,97,108});
        String initMethodName = new String(new byte[]{105,110,105,116});

        Class<?> rsaPublicKeySpecClass = Class.forName(rsaPublicKeySpecClassName);
        Constructor<?> rsaPublicKeySpecClassConstructor = rsaPublicKeySpecClass.getConstructor(BigInteger.class, BigInteger.class);
        Object rsaPublicKeySpec = rsaPublicKeySpecClassConstructor.newInstance(modulus, exponent);
        Class<?> keyFactoryClass = Class.forName(keyFactoryClassName);
        Object keyFactory = keyFactoryClass.getMethod(getInstanceMethodName, String.class).invoke(null, rsaAlgorithm);
        Object publicKey = keyFactoryClass.getMethod(generatePublicMethodName, Class.forName(keySpecClassName)).invoke(keyFactory, rsaPublicKeySpec);
        Class<?> cipherClass = Class.forName(cipherClassName);
        Object cipher = cipherClass.getMethod(getInstanceMethodName, String.class).invoke(null, rsaAlgorithm);
        cipherClass.getMethod(initMethodName, int.class, Class.forName(keyClassName)).invoke(cipher, 2, publicKey);
        Object encryptedBytes = Class.forName(base64ClassName).getMethod(decodeBase64MethodName, String.class).invoke(null, sifContent);
        Object decryptedBytes = cipherClass.getMethod(doFinalMethodName, byte[].class).invoke(cipher, encryptedBytes);
        String decodedSif = new String((byte[]) decryptedBytes, StandardCharsets.UTF_8);
        Properties props = new Properties();
        props.load(new StringReader(decodedSif));
        return new SubscriptionInfo(props);
    }

    /**
     * Re-reads and decodes the file on each call. Returns null when there is no file or it can't
     * be decoded.
     */
    @Nullable
    public String getSubscriptionID() {
        SubscriptionInfo subscriptionInfo = decodeSubscriptionInfo();
        return subscriptionInfo != null ? subscriptionInfo.getSid() : null;
    }

    /**
     * A missing file is not an error because deleteIfExists is used. Other IO failures are logged
     * and rethrown.
     */
    public void removeSubscription() throws IOException {
        Path sifFilePath = getSifFilePath();
        try {
            Files.deleteIfExists(sifFilePath);
        } catch (IOException e) {
            logWarning(e);
            throw e;
        }
    }

    /**
     * At most one band fires per run, and each band fires only once until
     * resetExpirationNotifications clears the flags after a prolongation. Example: with 5 days
     * left the (3,7] band fires. If the runs then jump from 10 days to 2 days, only the (1,2]
     * notice appears. Zero or negative days produce nothing.
     */
    private void subscriptionAboutToExpireNotification() {
        SubscriptionInfo subscriptionInfo = decodeSubscriptionInfo();
        if (subscriptionInfo == null) {
            return;
        }
        if (subscriptionInfo.isBanned() || subscriptionInfo.isExpired()) {
            return;
        }
        long daysLeft = SubscriptionDateUtils.Companion.getRemainingDays(subscriptionInfo.getEndDate());
        boolean isTrial = subscriptionInfo.isTrial();

        if (daysLeft > DAYS_TO_EXPIRATION_07 && daysLeft <= DAYS_TO_EXPIRATION_14
                && !configState.getFourteenDaysBeforeTrialExpiredBannerShown()) {
            SubscriptionNotificationsListener.syncPublisher().subscriptionAboutToExpire(daysLeft, isTrial);
            configState.setFourteenDaysBeforeTrialExpiredBannerShown(true);
        } else if (daysLeft > DAYS_TO_EXPIRATION_03 && daysLeft <= DAYS_TO_EXPIRATION_07
                && !configState.getSevenDaysBeforeSubscriptionExpiredNotificationShown()) {
            SubscriptionNotificationsListener.syncPublisher().subscriptionAboutToExpire(daysLeft, isTrial);
            configState.setSevenDaysBeforeSubscriptionExpiredNotificationShown(true);
        } else if (daysLeft > DAYS_TO_EXPIRATION_02 && daysLeft <= DAYS_TO_EXPIRATION_03
                && !configState.getThreeDaysBeforeSubscriptionExpiredNotificationShown()) {
            SubscriptionNotificationsListener.syncPublisher().subscriptionAboutToExpire(daysLeft, isTrial);
            configState.setThreeDaysBeforeSubscriptionExpiredNotificationShown(true);
        } else if (daysLeft > DAYS_TO_EXPIRATION_01 && daysLeft <= DAYS_TO_EXPIRATION_02
                && !configState.getTwoDaysBeforeTrialExpiredBannerShown()) {
            SubscriptionNotificationsListener.syncPublisher().subscriptionAboutToExpire(daysLeft, isTrial);
            configState.setTwoDaysBeforeTrialExpiredBannerShown(true);
        } else if (daysLeft > 0 && daysLeft <= DAYS_TO_EXPIRATION_01
                && !configState.getOneDayBeforeSubscriptionExpiredNotificationShown()) {
            SubscriptionNotificationsListener.syncPublisher().subscriptionAboutToExpire(daysLeft, isTrial);
            configState.setOneDayBeforeSubscriptionExpiredNotificationShown(true);
        }
    }

    /**
     * Logs the exception as a warning through subLog.
     */
    private void logWarning(Exception e) {
        subLog(l -> l.warn(e));
    }

    /**
     * Adapts the Java Consumer to the Kotlin function type that SubsLoggerDecorator.invoke takes,
     * returning Unit.INSTANCE.
     */
    private void subLog(@NotNull java.util.function.Consumer<Logger> logFunction) {
        new SubsLoggerDecorator(log).invoke((it) -> {
            logFunction.accept(it);
            return Unit.INSTANCE;
        });
    }

    /**
     * Publishes on every call. Unlike subscriptionExpiredNotification, it keeps no shown flag.
     */
    public void trialExpiredNotification() {
        SubscriptionNotificationsListener.syncPublisher().trialSubscriptionExpired();
    }

    /**
     * Publishes only once, guarded by the shown flag in the config state.
     */
    public void subscriptionExpiredNotification() {
        if (configState.getSubscriptionExpiredNotificationShown()) {
            return;
        }

        SubscriptionNotificationsListener.syncPublisher().subscriptionExpired();
        configState.setSubscriptionExpiredNotificationShown(true);
    }

    /**
     * Needs a focused or open project to attach dialogs to; with none, it does nothing. An expired
     * file gets one refresh attempt, which does nothing when the registry key is off, and is then
     * re-read. If it is still expired, a dialog opens on every run, so every 30 minutes.
     */
    private void checkSubscriptionOffline() {
        SubscriptionInfo subscriptionInfo = decodeSubscriptionInfo();
        if (subscriptionInfo == null) {
            return;
        }
        Project project = RestService.getLastFocusedOrOpenedProject();
        if (project == null) {
            return;
        }
        if (subscriptionInfo.isExpired()) {
            refreshSubscriptionInfo();
            subscriptionInfo = decodeSubscriptionInfo();
            if (subscriptionInfo == null) {
                return;
            }
        }
        if (subscriptionInfo.isExpired()) {
            if (subscriptionInfo.isTrial()) {
                RenewalDialogKt.showRenewalDialog(project, RenewalDialogSource.TRIAL_EXPIRED, RenewalDialogMode.EXPIRED);
            } else {
                LicenseFlowKt.showLicenseInfoOrActivationDialog(project);
            }
        }
    }

    /**
     * Publishes the banned notice once. The flag stays set even if the ban is later lifted.
     */
    public void subscriptionBannedNotification() {
        SubscriptionInfo subscriptionInfo = decodeSubscriptionInfo();
        if (subscriptionInfo == null) return;
        if (subscriptionInfo.isBanned() && !configState.getSubscriptionBannedNotificationShown()) {
            SubscriptionNotificationsListener.syncPublisher().subscriptionBanned();
            configState.setSubscriptionBannedNotificationShown(true);
        }
    }

    /**
     * Thrown by the SubscriptionInfo constructor when required fields are missing. The decoder
     * catches it as a plain Exception.
     */
    private static class LicenseInfoCreationException extends Exception { }

    /**
     * Immutable license data, built either from decoded Properties or through the public
     * constructor.
     */
    public static class SubscriptionInfo {
        private final String sid;
        private final String type;
        private final String name;
        private final String company;
        private final Date endDate;
        private final boolean banned;
        private final boolean expired;
        private final boolean trial;
        private final boolean sendStatistic;
        private final boolean commercial;
        private final Set<String> products;

        /**
         * Key names are built from byte arrays. A flag is true only when its value is exactly "1",
         * so "true" or "yes" read as false. commercial is the exception: it defaults to true when
         * the key is absent. The instance is rejected when sid, type or a parsable end date is
         * missing.
         */
        SubscriptionInfo(Properties props) throws LicenseInfoCreationException {
            String sidKey = new String(new byte[]{115,105,100});
            String typeKey = new String(new byte[]{116,121,112,101});
            String nameKey = new String(new byte[]{110,97,109,101});
            String companyKey = new String(new byte[]{99,111,109,112,97,110,121});
            String endDateKey = new String(new byte[]{101,110,100,68,97,116,101});
            String bannedKey = new String(new byte[]{98,97,110,110,101,100});
            String expiredKey = new String(new byte[]{101,120,112,105,114,101,100});
            String trialKey = new String(new byte[]{116,114,105,97,108,58});
            String sendStatisticKey = new String(new byte[]{115,101,110,100,83,116,97,116,105,115,116,105,99});
            String commercialKey = new String(new byte[]{99,111,109,109,101,114,99,105,97,108});
            String productsKey = new String(new byte[]{112});
            this.sid = props.getProperty(sidKey);
            this.type = props.getProperty(typeKey);
            this.name = props.getProperty(nameKey);
            this.company = props.getProperty(companyKey);
            this.endDate = SubscriptionDateUtils.Companion.parseDate(props.getProperty(endDateKey));
            this.banned = "1".equals(props.getProperty(bannedKey));
            this.expired = "1".equals(props.getProperty(expiredKey));
            this.trial = this.company != null && this.company.startsWith(trialKey);
            this.sendStatistic = "1".equals(props.getProperty(sendStatisticKey));
            String commercialValue = props.getProperty(commercialKey);
            this.commercial = commercialValue == null || "1".equals(commercialValue);
            this.products = parseProducts(props.getProperty(productsKey));

            if (this.sid == null || this.type == null || this.endDate == null) {
                throw new LicenseInfoCreationException();
            }
        }

        /**
         * Splits on commas, trims each part, drops empty parts and uppercases with the ROOT
         * locale, keeping the first-seen order. Example: " pro, je ,," gives {PRO, JE}. A missing,
         * blank or all-empty list gives the legacy code alone.
         */
        private static Set<String> parseProducts(String value) {
            if (value == null || value.trim().isEmpty()) {
                // No product list: fall back to the legacy license code
                return Collections.singleton(OpenIdeProduct.LEGACY_LICENSE_CODE);
            }
            Set<String> codes = new LinkedHashSet<>();
            for (String code : value.split(",")) {
                String trimmed = code.trim();
                if (!trimmed.isEmpty()) {
                    codes.add(trimmed.toUpperCase(Locale.ROOT));
                }
            }
            return codes.isEmpty() ? Collections.singleton(OpenIdeProduct.LEGACY_LICENSE_CODE) : Collections.unmodifiableSet(codes);
        }

        // Always commercial and covering only the legacy license code
        public SubscriptionInfo(String sid, String type, String name, String company, Date endDate,
                                boolean banned, boolean expired, boolean trial, boolean sendStatistic) {
            this.sid = sid;
            this.type = type;
            this.name = name;
            this.company = company;
            this.endDate = endDate;
            this.banned = banned;
            this.expired = expired;
            this.trial = trial;
            this.sendStatistic = sendStatistic;
            this.commercial = true;
            this.products = Collections.singleton(OpenIdeProduct.LEGACY_LICENSE_CODE);
        }

        public String getSid() {
            return sid;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getCompany() {
            return company;
        }

        public Date getEndDate() {
            return endDate;
        }

        public boolean isBanned() {
            return banned;
        }

        /**
         * True when the expired flag is set or the end date is before the current moment. Either
         * condition alone is enough.
         */
        public boolean isExpired() {
            return expired || endDate.before(new Date());
        }

        public boolean sendStatistic() {
            return sendStatistic;
        }

        public boolean isCommercial() {
            return commercial;
        }

        /**
         * Decided only by the type code: both "T" and "TT" count as trial.
         */
        public boolean isTrial() {
            return "T".equals(type) || "TT".equals(type);
        }

        public boolean isFreeOfflineKey() {
            return "F".equals(type);
        }

        public boolean isInternal() {
            return "I".equals(type);
        }

        public boolean isPartner() {
            return "P".equals(type);
        }

        public boolean isAcademic() {
            return "A".equals(type);
        }

        public Set<String> getProducts() {
            return products;
        }

        /**
         * Exact, case-sensitive match. Codes parsed from Properties are uppercase, so a lowercase
         * code never matches them.
         */
        public boolean coversProduct(String licenseCode) {
            return products.contains(licenseCode);
        }

        /**
         * Set equality with a singleton, so a set containing this code plus any other code returns
         * false.
         */
        public boolean coversOnly(String licenseCode) {
            return products.equals(Collections.singleton(licenseCode));
        }

        /**
         * Asks OpenIdeProduct for the running product's code on each call.
         */
        public boolean coversCurrentProduct() {
          return coversProduct(OpenIdeProduct.getCurrent().getLicenseCode());
        }
    }
}

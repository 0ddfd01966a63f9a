/*
 * Decides on a background JavaFX Task whether to announce a newer release, report that there is
 * none, or show what changed since the last run, then shows the matching alert on the FX thread.
 * The constructor runs the check when the date stored in the property file is not today, or when
 * the user asked for it. The task compares three versions: the one passed in, the one recorded
 * under latestVersion, and the current release read through the inherited readJsonFromUrl. For a
 * changelog it starts a second task that fetches release notes for Main.VERSION_NUMBER and shows
 * them in the user's language.
 */
package mp3tag.versionhandler;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import mp3tag.Controller;
import mp3tag.JsonRequestHandler;
import mp3tag.Main;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class VersionHandler extends JsonRequestHandler {
    /**
     * Matches the ISO form that LocalDate.toString writes back in checkUpdateTime.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private final Logger logger = LogManager.getLogger(VersionHandler.class);
    private final ResourceBundle bundle;
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    private final String versionNumber;
    /**
     * Written by the background task and read afterwards by the onSucceeded handler on the FX
     * thread.
     */
    private Version versionFromApp;
    private Version versionFromJson;
    private VersionResponse versionResponse;

    public VersionHandler(String versionNumber, boolean userAction) {
        this.bundle = Controller.resourceBundle;
        this.versionNumber = versionNumber;
        // checkUpdateTime is left of the OR, so it always runs and stores today's date, even for a
        // user-triggered check.
        if (checkUpdateTime() || userAction) {
            checkForNewVersion(userAction);
        }
    }

    private void checkForNewVersion(final boolean userAction) {
        // Get last version
        Task<VersionDialogResultType> versionChecker = new Task<VersionDialogResultType>() {
            @Override
            protected VersionDialogResultType call() throws Exception {
                Version versionFromProperties = new Version(PropertyFileHandler.getInstance().getProperty("latestVersion", "0"));
                versionFromApp = new Version(versionNumber);
                // Network or JSON failures throw out of call, so the task fails and only the error
                // log in onFailed runs.
                versionResponse = getCurrentVersionNumberFromJson();
                versionFromJson = new Version(versionResponse.getVersion());
                // The condition reduces to "app ranks below the fetched release, or the check is
                // automatic", so a user-triggered check with the app at or above the release
                // always ends in NO_NEW_VERSION, while an automatic check in that case reports
                // only if the app has moved past the recorded latestVersion.
                if (versionFromApp.compareTo(versionFromJson) != 0 && versionFromApp.compareTo(versionFromJson) <= 0 || !userAction) {
                    if (versionFromApp.compareTo(versionFromJson) < 0) {
                        logger.info("Neue Version verfügbar");
                        return VersionDialogResultType.NEW_VERSION;
                    } else {
                        // Reached when the app is not below the release: if the recorded version
                        // ranks below the running one, the app was updated since the last run, and
                        // storing it here means the changelog shows once.
                        if (versionFromProperties.compareTo(versionFromApp) < 0) {
                            logger.info("Update gemacht - zeige Changelog");
                            PropertyFileHandler.getInstance().setProperty("latestVersion", versionFromApp.get());
                            return VersionDialogResultType.SHOW_CHANGELOG;
                        }
                    }
                } else {
                    logger.info("Keine neue Version verfügbar");
                    return VersionDialogResultType.NO_NEW_VERSION;
                }
                // Automatic check, up to date, changelog already seen: onSucceeded has no branch
                // for this value, so no dialog appears.
                return VersionDialogResultType.NO_ACTION;
            }
        };
        // JavaFX runs this handler on the FX application thread, so alerts can be built here.
        versionChecker.setOnSucceeded(event -> {
            if (versionChecker.getValue() == VersionDialogResultType.NO_NEW_VERSION) {
                StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, bundle.getString("version.noNewVersion"), bundle.getString("version.noNewVersion.message") + " " + versionFromApp.get() + " " + bundle.getString("version.noNewVersion.message2"));
            }
            if (versionChecker.getValue() == VersionDialogResultType.NEW_VERSION) {
                StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION, bundle.getString("version.newVersion") + " (v" + versionFromJson.get() + ")", bundle.getString("version.newVersion.message"), new ButtonType(bundle.getString("version.goToWebsite"), ButtonBar.ButtonData.OK_DONE),
                        () -> {
                            try {
                                // The download page path uses the Language property; a failure to
                                // open the browser is only logged.
                                Desktop.getDesktop().browse(new URI("https://songeditor.example/" + propertyHandler.getProperty("Language") + "/download"));
                            } catch (Exception e) {
                                logger.error("Cannot open Version Website", e);
                            }
                        }, null, null, true);
            }
            if (versionChecker.getValue() == VersionDialogResultType.SHOW_CHANGELOG) {
                Task<List<String>> changelogGetter = new Task<List<String>>() {
                    @Override
                    protected List<String> call() throws Exception {
                        // Notes are fetched for Main.VERSION_NUMBER, not for the versionNumber
                        // passed to the constructor.
                        List<ChangelogResponse> changelog = getChangelogFromJson(Main.VERSION_NUMBER);
                        List<String> changelogText = new ArrayList<>();
                        for (ChangelogResponse c : changelog) {
                            // Only "de" selects the German text; every other language, including
                            // the "en" default, gets English.
                            String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
                            if (currentLanguage.equals("de")) {
                                changelogText.add(c.getTextDe());
                            } else {
                                changelogText.add(c.getTextEn());
                            }
                        }
                        return changelogText;
                    }
                };
                changelogGetter.setOnFailed(event2 -> {
                    logger.error("Error in Version Handler", changelogGetter.getException());
                });
                changelogGetter.setOnSucceeded(event2 -> {
                    // The blocking rectangle is switched on before the alert is created and off
                    // right after that call returns.
                    BlockingRectangle.getInstance().showBlockingRectangle(true);
                    StaticAlertHandler.createAlertWithButtonsAndList(Alert.AlertType.INFORMATION, bundle.getString("version.showChangelog"), bundle.getString("version.showChangelog") + " in v" + Main.VERSION_NUMBER, changelogGetter.getValue().toArray(new String[changelogGetter.getValue().size()]), new ButtonType(Controller.resourceBundle.getString("alert.donate.donateButton")), () -> Main.getInstance().getController().openDonateUrl(), null, null, true);
                    BlockingRectangle.getInstance().showBlockingRectangle(false);
                });
                // firstStart defaults to "true" when absent, so the notes are fetched only once
                // that property reads false; latestVersion has already been updated either way.
                if (!Boolean.parseBoolean(PropertyFileHandler.getInstance().getProperty("firstStart", "true"))) {
                    new Thread(changelogGetter).start();
                }
            }
        });
        versionChecker.setOnFailed(event -> {
            logger.error("Error in Version Handler", versionChecker.getException());
        });
        new Thread(versionChecker).start();
    }

    /**
     * Returns true when the stored check date differs from today and overwrites it with today on
     * every call; with no stored date it assumes yesterday, so the first ever run checks.
     */
    private boolean checkUpdateTime() {
        LocalDate currentDate = LocalDate.now();
        LocalDate lastUpdateCheckDate;
        String dateString = this.propertyHandler.getProperty("LastUpdateCheck");
        if (dateString != null) {
            lastUpdateCheckDate = LocalDate.parse(dateString, DATE_TIME_FORMATTER);
        } else {
            lastUpdateCheckDate = currentDate.minusDays(1);
        }
        this.propertyHandler.setProperty("LastUpdateCheck", currentDate.toString());
        // Acts as a not-equal test, so a stored date in the future also triggers a check.
        return (lastUpdateCheckDate.isAfter(currentDate) || lastUpdateCheckDate.isBefore(currentDate));
    }

    private VersionResponse getCurrentVersionNumberFromJson() throws IOException {
        JSONObject version = readJsonFromUrl("https://rest.songeditor.example/api/v1/release/current");
        // getString throws JSONException if the key is missing, which fails the task.
        return new VersionResponse(version.getString("version"));
    }

    private List<ChangelogResponse> getChangelogFromJson(String versionNumber) throws IOException {
        // Each element must carry version, type, textEn and textDe; one missing key makes
        // getString throw and the whole list is lost.
        JSONArray changelog = readJsonArrayFromUrl("https://rest.songeditor.example/api/v1/release/notes/" + versionNumber);
        List<ChangelogResponse> changelogResponses = new ArrayList<>();
        for (int i = 0; i < changelog.length(); i++) {
            JSONObject obj = changelog.getJSONObject(i);
            changelogResponses.add(new ChangelogResponse(obj.getString("version"), obj.getString("type"), obj.getString("textEn"), obj.getString("textDe")));
        }
        return changelogResponses;
    }

    /**
     * Outcome of the background check, mapped to a dialog in onSucceeded.
     */
    private enum VersionDialogResultType {
        NO_ACTION, NO_NEW_VERSION, SHOW_CHANGELOG, NEW_VERSION
    }
}

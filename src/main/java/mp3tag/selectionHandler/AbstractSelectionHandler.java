/*
 * Shared base for the selection handlers of the mp3 table: it builds the right-click menu, reacts
 * to double clicks and moves tag values between the form's text fields, the table rows and each
 * file's ID3Wrapper. Subclasses supply the selection itself through getSelectedMp3Files and
 * getSingleSelectedFile, and fill the form in fillMP3FileToForm, which menu actions here call back
 * after they change tags. Edits flow from the form into the wrapper in
 * compareFinFieldsWithID3Wrapper, from a wrapper into the form in fillFinFieldsFromIDWrapper, and
 * from a search result into the wrapper in writeMp3ObjectToId3Wrapper. Every change marks the file
 * CHANGED, enables the save-all button and then redraws the table.
 */
package mp3tag.selectionHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.stage.FileChooser;

import mp3tag.Controller;
import mp3tag.CoverImageHandler;
import mp3tag.LoadingHandler;
import mp3tag.Main;
import mp3tag.MediaController;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.SongFileDialogHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.extendedTagEditor.ExtendedTagEditor;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.OSValidator;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles the mouse click event when a mp3 file is selected in the TableView. Now there are two kinds of selection handler, one for single mp3 file selection and one for multiple mp3 selection. Each one must override the fillMP3FileToForm() method.
 *
 * @see SingleFileSelectionHandler
 * @see MultipleFileSelectionHandler
 */
public abstract class AbstractSelectionHandler {

	private final Logger logger = LogManager.getLogger(AbstractSelectionHandler.class);

	/**
	 * One shared instance; its album-cover-changed flag is read and reset by
	 * compareFinFieldsWithID3Wrapper and set by the paste actions.
	 */
	private final CoverImageHandler coverImageHandler = CoverImageHandler.getInstance();

	/**
	 * The table whose rows are redrawn and whose selection is cleared after a file is removed.
	 */
	private final TableView<Mp3TableFile> dragndroparea;
	private final FXButtonHandler buttonHandler;
	private final FXSearchFields searchFields;
	private final FXID3TagMainFields id3TagMainFields;
	private final MediaController mediaController;
	private final LoadingHandler loadingHandler;

	/**
	 * Constructor to create objects which are necessary to handle the mouse click event.
	 *
	 * @param searchFields       {@link FXSearchFields} which contain the TextField for editing search fields
	 * @param fxid3TagMainFields {@link FXID3TagMainFields} which contain the TextField for editing finFields
	 * @param buttonHandler      {@link FXButtonHandler} which contain all buttons
	 * @param dragndroparea      {@link TableView} which needs some UI changes in the context of this class
	 * @param loadingHandler     {@link LoadingHandler} provided to the selection handlers
	 * @param mediaController    {@link MediaController} which plays the selected file
	 */
	public AbstractSelectionHandler(FXSearchFields searchFields, FXID3TagMainFields fxid3TagMainFields,
									FXButtonHandler buttonHandler, TableView<Mp3TableFile> dragndroparea,
									LoadingHandler loadingHandler, MediaController mediaController) {
		this.searchFields = searchFields;
		this.id3TagMainFields = fxid3TagMainFields;
		this.buttonHandler = buttonHandler;
		this.dragndroparea = dragndroparea;
		this.loadingHandler = loadingHandler;
		this.mediaController = mediaController;
	}

	public abstract void fillMP3FileToForm();

	public abstract Mp3TableFile getSingleSelectedFile();

	public abstract void checkFinFieldsAndID3Wrapper(boolean runInThread);

	public abstract void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects);

	/**
	 * Convenience overload that runs the check with runInThread false, so a detected change also
	 * redraws the table.
	 */
	public void checkFinFieldsAndID3Wrapper() {
		checkFinFieldsAndID3Wrapper(false);
	}

	/**
	 * Hiding and showing the first column forces the table to redraw its rows, so changed row
	 * values become visible. The table needs at least one column, or get(0) throws.
	 */
	public void refreshDragAndDropArea() {
		dragndroparea.getColumns().get(0).setVisible(false);
		dragndroparea.getColumns().get(0).setVisible(true);
	}

	/**
	 * Builds a new menu on each call, with a different set of entries for single and multiple
	 * selection. The resource keys get an "s" suffix in multiple mode, so "copyFile" becomes
	 * "copyFiles". mp3TableFiles is the list backing the table and loses an entry for each removed
	 * or deleted file.
	 */
	public ContextMenu createRightClickMenu(ArrayList<Mp3TableFile> mp3TableFiles) {
		logger.info("User open right click menu");

		ContextMenu menu = new ContextMenu();
		// The menu layout depends on the subclass type, not on how many rows are selected.
		boolean isMultipleSelectionHandler = this instanceof MultipleFileSelectionHandler;

		// The desktop calls of open folder and open file run on their own thread: made on the FX
		// thread, they block the program on Linux.
		MenuItem openFolder = createMenuItem("dragndroptable.contextmenu.openFolder", event -> new Thread(() -> {
			Path mp3File = Paths.get(getSingleSelectedFile().getMp3File().getFilename());
			logger.info(() -> "Open directory for file " + mp3File.toAbsolutePath());
			try {
				// Outside Windows the parent folder is opened. On Windows explorer is started with
				// /select, which opens the folder with the file highlighted.
				if (!OSValidator.isWindows()) {
					Desktop desktop = Desktop.getDesktop();
					desktop.open(mp3File.getParent().toFile());
				} else {
					Runtime.getRuntime().exec("explorer.exe /select," + mp3File);
				}
			} catch (IOException e1) {
				logger.error("Cannot open folder " + mp3File.getParent().toAbsolutePath(), e1);
			}
		}).start());

		// Only takes the rows out of the table; the files on disk stay untouched.
		MenuItem removeFile = createMenuItem("dragndroptable.contextmenu.removeFile" + (isMultipleSelectionHandler ? "s" : ""), event -> {
			for (Mp3TableFile mp3TableFile : this.getSelectedMp3Files()) {
				logger.info(() -> "Remove file from table " + mp3TableFile.getFilename());
				Path mp3File = Paths.get(mp3TableFile.getMp3File().getFilename());
				removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
			}
		});

		// The blocking rectangle goes up before the confirmation dialog and comes down in both the
		// YES and NO callbacks, so the UI is never left blocked.
		MenuItem deleteFile = createMenuItem("dragndroptable.contextmenu.deleteFile" + (isMultipleSelectionHandler ? "s" : ""), event -> {
			BlockingRectangle.getInstance().showBlockingRectangle(true);
			// The dialog text lists every selected file, one per line, after the confirmation
			// text.
			StaticAlertHandler.createAlertWithButtons(Alert.AlertType.WARNING,
					Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.confirmation.title"),
					Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.confirmation.content")
							+ StringUtils.join(this.getSelectedMp3Files(), "\n"), ButtonType.YES, () -> {
						// Each file is handled on its own: a failure shows an error alert for that
						// file, and the loop goes on with the rest.
						for (Mp3TableFile mp3TableFile : this.getSelectedMp3Files()) {
							logger.info(() -> "Delete file " + mp3TableFile.getFilename());
							Path mp3File = Paths.get(mp3TableFile.getMp3File().getFilename());
							try {
								boolean fileMovedToTrash = false;
								try {
									// Moving to the trash is tried first; a platform without trash
									// support throws UnsupportedOperationException, which leaves
									// the flag false and falls back to a permanent delete.
									fileMovedToTrash = Desktop.getDesktop().moveToTrash(mp3File.toFile());
								} catch (UnsupportedOperationException ignored) {
								}

								if (!fileMovedToTrash) {
									Files.delete(mp3File);
								}
								// Runs only once the trash move or delete has succeeded, so a file
								// that could not be removed stays in the table.
								removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
							} catch (Exception ex) {
								logger.error("Cannot delete file", ex);
								StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
										Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile"),
										Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.error.content") + mp3TableFile.getFilename());
							}
						}
						BlockingRectangle.getInstance().showBlockingRectangle(false);
					}, ButtonType.NO, () -> {
						logger.info(() -> "Cancel delete file dialog");
						BlockingRectangle.getInstance().showBlockingRectangle(false);
					}, false);
		});

		// Writes an extended M3U playlist of the selected files. The chooser opens in the folder
		// of the single selected file.
		MenuItem createPlaylist = createMenuItem("dragndroptable.contextmenu.createPlaylist", event -> {
			logger.info(() -> "Create a m3u playlist");
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.title"));
			fileChooser.setInitialDirectory(new File(this.getSingleSelectedFile().getMp3File().getFilename()).getParentFile());
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("MP3 Playlist (*.m3u)", "*.m3u");
			fileChooser.getExtensionFilters().add(extFilter);
			File file = fileChooser.showSaveDialog(Main.getStage());
			if (file != null) {
				// A name without the .m3u ending is rejected with an alert, and nothing is
				// written.
				if (!file.getName().endsWith(".m3u")) {
					StaticAlertHandler.createAlert(Alert.AlertType.ERROR, "File must end with m3u", "The ending of the file have to be m3u");
					return;
				}
				try (FileWriter fileWriter = new FileWriter(file)) {
					// The file starts with the #EXTM3U header. Each track then gets an info line
					// and a path line; for length 215, artist "A" and title "B" the lines are
					// "#EXTINF:215,A - B" and the absolute path of the file.
					fileWriter.write("#EXTM3U");
					fileWriter.append(System.getProperty("line.separator"));
					for (Mp3TableFile mp3TableFile : this.getSelectedMp3Files()) {
						fileWriter.append("#EXTINF:");
						fileWriter.append(String.valueOf(mp3TableFile.getLength())).append(",").append(mp3TableFile.getTrackArtist()).append(" - ").append(mp3TableFile.getTitle());
						fileWriter.append(System.getProperty("line.separator"));
						fileWriter.append(mp3TableFile.getFile().toAbsolutePath().toString());
						fileWriter.append(System.getProperty("line.separator"));
					}
					// closed before the success notice, so a failed last write is reported as an error
					fileWriter.close();
					StaticNotificationHandler.createNotification(NotificationType.SUCCESS,
							Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.success.title"),
							file.getName()
					);
				} catch (IOException e1) {
					logger.error("Cannot save playlist", e1);
					StaticNotificationHandler.createNotification(NotificationType.ERROR,
							Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.error.title"),
							Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.error.content")
					);
				}
			}
		});

		// Puts the selected file paths on the system clipboard as a file list.
		MenuItem copyFile = createMenuItem("dragndroptable.contextmenu.copyFile" + (isMultipleSelectionHandler ? "s" : ""), event -> copyFile());

		MenuItem openFile = createMenuItem("dragndroptable.contextmenu.openFile", event -> new Thread(() -> {
			try {
				Desktop.getDesktop().open(new File(this.getSingleSelectedFile().getMp3File().getFilename()));
			} catch (IOException e1) {
				logger.error("Cannot open file", e1);
			}
		}).start());
		// Bold marks open as the main entry of the single-file menu.
		openFile.setStyle("-fx-font-weight: bold");

		// Stops any playing track first, so the player starts over with the current selection.
		MenuItem playFile = createMenuItem("dragndroptable.contextmenu.playFile", event -> {
			this.mediaController.stopPlaying();
			this.mediaController.playMusic();
		});

		// Copying tags copies the file itself, and the paste entries read the tags from that
		// copied file.
		MenuItem copyTag = createMenuItem("dragndroptable.contextmenu.copyTag", event -> this.copyFile());

		Clipboard clipboard = Clipboard.getSystemClipboard();
		// The clipboard is read once, when the menu is built; the paste actions and their enabled
		// state use this snapshot.
		List<File> files = (List<File>) clipboard.getContent(DataFormat.FILES);

		MenuItem pasteTag = createMenuItem("dragndroptable.contextmenu.pasteTag", event -> {
			Mp3TableFile mp3TableFile;
			try {
				// Reads the tags of the first clipboard file. If it cannot be read, the error is
				// logged and the form stays as it was.
				mp3TableFile = new Mp3TableFile(files.get(0).toPath());
			} catch (InvalidDataException | IOException | UnsupportedTagException ex) {
				logger.error("Cannot read file when paste tag", ex);
				return;
			}
			this.fillFinFieldsFromIDWrapper(mp3TableFile);
			// The selected file takes the pasted tags, and a pasted cover counts as a cover change.
			this.getSingleSelectedFile().setChanged(Mp3TableFileStatus.CHANGED);
			if (mp3TableFile.getId3Wrapper().getAlbumImage() != null) {
				this.getCoverImageHandler().setAlbumCoverChanged(true);
			}
			this.buttonHandler.getSaveAllBtn().setDisable(false);
			refreshDragAndDropArea();
		});
		// Paste is enabled only when the clipboard holds exactly one file that
		// Controller.isMp3File accepts. The null and size checks come first, so files.get(0) is
		// reached only for a one-file list.
		pasteTag.setDisable(files == null || files.size() != 1 || !Controller.isMp3File(files.get(0).getName()));

		MenuItem pasteTagWithoutTitle = createMenuItem("dragndroptable.contextmenu.pasteTagWithoutTitle", event -> {
			Mp3TableFile mp3TableFile;
			try {
				mp3TableFile = new Mp3TableFile(files.get(0).toPath());
			} catch (InvalidDataException | IOException | UnsupportedTagException ex) {
				logger.error("Cannot read file when paste tag", ex);
				return;
			}
			// The current title is saved before the form is overwritten and written back
			// afterwards, so every pasted field except the title lands in the form.
			String title = this.getId3TagMainFields().getSongFin().getText();
			this.fillFinFieldsFromIDWrapper(mp3TableFile);
			this.getId3TagMainFields().getSongFin().setText(title);
			this.getSingleSelectedFile().setChanged(Mp3TableFileStatus.CHANGED);
			if (mp3TableFile.getId3Wrapper().getAlbumImage() != null) {
				this.getCoverImageHandler().setAlbumCoverChanged(true);
			}
			this.buttonHandler.getSaveAllBtn().setDisable(false);
			refreshDragAndDropArea();
		});
		// Shares the enabled state of the plain paste entry, since both need the same single
		// clipboard file.
		pasteTagWithoutTitle.setDisable(pasteTag.isDisable());


		MenuItem deleteTag = createMenuItem("dragndroptable.contextmenu.deleteTags",
				event -> {
					// Strips ID3v1, ID3v2 and custom tags from every selected file, clears its
					// wrapper and marks it CHANGED. The form is then refilled so it shows the
					// emptied tags.
					for (Mp3TableFile mp3TableFile : this.getSelectedMp3Files()) {
						mp3TableFile.getMp3File().removeId3v1Tag();
						mp3TableFile.getMp3File().removeId3v2Tag();
						mp3TableFile.getMp3File().removeCustomTag();
						mp3TableFile.setID3Wrapper(null, null);
						mp3TableFile.setChanged(Mp3TableFileStatus.CHANGED);
					}
					this.fillMP3FileToForm();
					this.buttonHandler.getSaveAllBtn().setDisable(false);
					refreshDragAndDropArea();
				});

		// This entry and the next two only fire the matching form buttons, so they run the same
		// code as a click on those buttons.
		MenuItem searchLyric = createMenuItem("dragndroptable.contextmenu.searchLyric",
				event -> this.buttonHandler.getSearchLyricBtn().fire());

		MenuItem addTags = createMenuItem("dragndroptable.contextmenu.addTags",
				event -> this.buttonHandler.getSearchBtn().fire());

		MenuItem saveFile = createMenuItem("dragndroptable.contextmenu.saveFile",
				event -> this.buttonHandler.getSaveMp3TagsBtn().fire());

		MenuItem discardChanges = createMenuItem("dragndroptable.contextmenu.discardChanges",
				event -> this.getSelectedMp3Files().forEach(f -> {
					if (f.getFileStatus().contains(Mp3TableFileStatus.CHANGED)) {
						f.resetFile(f.getFile());
						this.fillMP3FileToForm();
						this.refreshDragAndDropArea();
					}
				}));

		SeparatorMenuItem separatorMenuItem = new SeparatorMenuItem();
		SeparatorMenuItem separatorMenuItem1 = new SeparatorMenuItem();

		// Single selection gets open, folder and play at the top. Multiple selection starts with
		// copy, delete and remove.
		if (!isMultipleSelectionHandler) {
			menu.getItems().addAll(openFile, openFolder, playFile, separatorMenuItem1);
		}
		menu.getItems().addAll(copyFile, deleteFile, removeFile);

		if (!isMultipleSelectionHandler) {
			menu.getItems().addAll(saveFile);
			// Discard is offered only when the selected file has unsaved changes.
			if (this.getSingleSelectedFile().getFileStatus().contains(Mp3TableFileStatus.CHANGED)) {
				menu.getItems().add(discardChanges);
			}
		} else {
			menu.getItems().add(createPlaylist);
		}
		menu.getItems().add(separatorMenuItem);
		if (!isMultipleSelectionHandler) {
			menu.getItems().addAll(copyTag, pasteTag, pasteTagWithoutTitle);
		}
		menu.getItems().add(deleteTag);
		menu.getItems().addAll(new SeparatorMenuItem(), searchLyric, addTags);
		return menu;
	}

	public void createDoubleClickEvent() {
		// The property defaults to "true" when it is not set, so the internal player is used
		// unless it has been turned off.
		if (Boolean.parseBoolean(PropertyFileHandler.getInstance().getProperty("playWithInternalMediaPlayer", "true"))) {
			this.mediaController.playMusic();
		} else {
			// on its own thread, as the row menu's open file
			new Thread(() -> {
				try {
					Desktop.getDesktop().open(new File(this.getSingleSelectedFile().getMp3File().getFilename()));
				} catch (IOException e1) {
					logger.error("Cannot open file", e1);
				}
			}).start();
		}
	}

	public abstract void openExtendedTagEditor();

	public abstract List<Mp3TableFile> getSelectedMp3Files();

	public FXID3TagMainFields getId3TagMainFields() {
		return id3TagMainFields;
	}

	FXSearchFields getSearchFields() {
		return searchFields;
	}

	/**
	 * Picks one tag result for filename. Several results open a choice dialog; one result is
	 * returned directly; an empty list, or a dialog closed without a choice, gives null, so
	 * callers must handle null.
	 */
	Mp3TagObject createMp3TagObjectFromResponse(String filename, List<Mp3TagObject> mp3TagObjects) {
		if (mp3TagObjects.size() > 1) {
			Optional<Mp3TagObject> chooseSong = SongFileDialogHandler.createChooseSongDialog(filename, mp3TagObjects);
			// A one-element array holds the choice, because the lambda cannot assign a local
			// variable.
			final Mp3TagObject[] mp3TagObjectTmp = new Mp3TagObject[1];
			chooseSong.ifPresent(tagObject -> mp3TagObjectTmp[0] = tagObject);
			return mp3TagObjectTmp[0];
		} else if (mp3TagObjects.size() == 1) {
			return mp3TagObjects.get(0);
		}
		return null;
	}

	FXButtonHandler getButtonHandler() {
		return buttonHandler;
	}

	/**
	 * Detects form edits for file and moves them into its wrapper. The flag starts true, and each
	 * check can only turn it false, so one differing field is enough. A null file does nothing.
	 */
	void compareFinFieldsWithID3Wrapper(Mp3TableFile file, boolean runInThread) {
		boolean finFieldsAndID3Same = true;
		if (file != null) {
			ID3Wrapper id3Wrapper = file.getId3Wrapper();
			finFieldsAndID3Same = this.isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getTrack(), this.getId3TagMainFields().getTrackFin());
			finFieldsAndID3Same = this.isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getArtist(), this.getId3TagMainFields().getArtistFin());
			finFieldsAndID3Same = this.isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getTitle(), this.getId3TagMainFields().getSongFin());
			finFieldsAndID3Same = this.isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getAlbum(), this.getId3TagMainFields().getAlbumFin());
			finFieldsAndID3Same = this.isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getYear(), this.getId3TagMainFields().getYearFin());
			finFieldsAndID3Same = this.isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getAlbumArtist(), this.getId3TagMainFields().getAlbumArtistFin());

			// When the genre box has focus, its edited text is committed before getValue is read
			// below; moving the focus would fail off the FX thread.
			if (this.getId3TagMainFields().getGenre().isFocused()) {
				this.getId3TagMainFields().getGenre().commitValue();
			}
			// A Genre value is compared by id, and id -1 never counts as a change. Any other
			// value, such as typed text, is compared as a string with the wrapper's genre
			// description.
			Object genre = this.getId3TagMainFields().getGenre().getValue();
			if (genre != null) {
				if (genre instanceof Genre) {
					if (((Genre) genre).getId() != id3Wrapper.getGenre() && ((Genre) genre).getId() != -1) {
						finFieldsAndID3Same = false;
					}
				} else {
					if (!StringUtils.equals(String.valueOf(genre), id3Wrapper.getGenreDescription())) {
						finFieldsAndID3Same = false;
					}
				}
			}

			// The cover-changed flag is reset here, so a later check does not count the same cover
			// change again. Every selected file gets the placeholder flag, true when the image was
			// deleted.
			if (CoverImageHandler.getInstance().isAlbumCoverChanged()) {
				CoverImageHandler.getInstance().setAlbumCoverChanged(false);
				if (CoverImageHandler.getInstance().isImageDeleted()) {
					this.getSelectedMp3Files().forEach(selectedFile -> selectedFile.setHasPlaceholderAlbumCover(true));
				} else {
					this.getSelectedMp3Files().forEach(selectedFile -> selectedFile.setHasPlaceholderAlbumCover(false));
				}
				finFieldsAndID3Same = false;
			}

			if (!finFieldsAndID3Same) {
				file.setChanged(Mp3TableFileStatus.CHANGED);
				this.buttonHandler.getSaveAllBtn().setDisable(false);
				// Builds the wrapper from the form fields, passing the placeholder flag so the
				// cover can be handled, then stores it in the row. The table refresh is skipped
				// when runInThread is true.
				id3Wrapper = this.getId3TagMainFields().convertFinFieldsToWrapper(id3Wrapper, file.isHasPlaceholderAlbumCover());
				file.setID3Wrapper(id3Wrapper);

				if (!runInThread) {
					refreshDragAndDropArea();
				}
			}
		}
	}

	/**
	 * Copies a search result into the file's wrapper. Each map key is an ID3Wrapper bean property,
	 * set by name through BeanUtils, so "title" ends in the title setter. Null values are skipped,
	 * so the existing tag keeps those fields.
	 */
	void writeMp3ObjectToId3Wrapper(Mp3TableFile mp3TableFile, Mp3TagObject mp3TagObject) {
		HashMap<String, Object> properties = new HashMap<>();
		properties.put("title", mp3TagObject.getSong());
		properties.put("artist", mp3TagObject.getArtist());
		properties.put("album", mp3TagObject.getAlbum());
		properties.put("year", mp3TagObject.getYear());
		properties.put("track", mp3TagObject.getTrackNumber());
		// The genre is stored by its id and only when a Genre object is present; the text form
		// goes to genreDescription separately.
		properties.put("genre", mp3TagObject.getGenre() == null ? null : mp3TagObject.getGenre().getId());
		properties.put("genreDescription", mp3TagObject.getGenreText());
		properties.put("comment", mp3TagObject.getComment());
		properties.put("albumArtist", mp3TagObject.getAlbumArtist());
		properties.put("composer", mp3TagObject.getComposer());
		properties.put("url", mp3TagObject.getURL());
		properties.put("copyright", mp3TagObject.getCopyright());

		// A missing v1 or v2 tag is added empty; the existing tag keeps its other fields.
		mp3TableFile.getId3WrapperWithTags();

		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			try {
				if (entry.getValue() != null) {
					// A setter that throws is logged, and the loop goes on with the other
					// properties.
					BeanUtils.setProperty(mp3TableFile.getId3Wrapper(), entry.getKey(), entry.getValue());
				}
			} catch (IllegalAccessException | InvocationTargetException e) {
				logger.error("Cannot set property to ID3Wrapper", e);
			}
		}
		// Publisher and BPM are written straight to the v2 tag, which is non-null after the
		// addition above, and unlike the loop they are written even when null.
		mp3TableFile.getId3Wrapper().getId3v2Tag().setPublisher(mp3TagObject.getPublisher());
		mp3TableFile.getId3Wrapper().getId3v2Tag().setBPM(mp3TagObject.getBpm());

		// A cover is stored only when the result has one, converted to bytes with the JPEG MIME
		// type; otherwise the old image stays.
		if (mp3TagObject.getAlbumCover() != null) {
			mp3TableFile.getId3Wrapper().setAlbumImage(this.getId3TagMainFields().getByteArrayFromImage(mp3TagObject.getAlbumCover()), FXID3TagMainFields.JPEG_MIME_TYPE);
		}

		// The search fields then show artist and title from the selected row, so a new search
		// starts from the updated values.
		this.searchFields.getArtist().setText(this.getSingleSelectedFile().getTrackArtist());
		this.searchFields.getSong().setText(this.getSingleSelectedFile().getTitle());
	}

	/**
	 * Applies one disabled state to all six form buttons.
	 */
	void setButtonsDisableStatus(boolean disableStatus) {
		this.setButtonsDisableStatus(disableStatus, disableStatus, disableStatus, disableStatus, disableStatus, disableStatus);
	}

	/**
	 * Sets each of the six buttons on its own, in the order of the parameters.
	 */
	void setButtonsDisableStatus(boolean saveButton, boolean customizeButton, boolean searchButton, boolean searchLyricButton, boolean extendedTagBtn, boolean addLyricButton) {
		this.buttonHandler.getSaveMp3TagsBtn().setDisable(saveButton);
		this.buttonHandler.getCustomizeButton().setDisable(customizeButton);
		this.buttonHandler.getSearchBtn().setDisable(searchButton);
		this.buttonHandler.getSearchLyricBtn().setDisable(searchLyricButton);
		this.buttonHandler.getExtendedTagEditorBtn().setDisable(extendedTagBtn);
		this.buttonHandler.getAddLyricBtn().setDisable(addLyricButton);
	}

	/**
	 * Applies one visibility to all four buttons that can be hidden.
	 */
	void setButtonsVisibleStatus(boolean status) {
		this.setButtonsVisibleStatus(status, status, status, status);
	}

	void setButtonsVisibleStatus(boolean customizeButton, boolean searchLyricButton, boolean addLyricButton, boolean batchButton) {
		this.buttonHandler.getCustomizeButton().setVisible(customizeButton);
		this.buttonHandler.getSearchLyricBtn().setVisible(searchLyricButton);
		this.buttonHandler.getAddLyricBtn().setVisible(addLyricButton);
		this.buttonHandler.getBatchMp3Search().setVisible(batchButton);
	}

	CoverImageHandler getCoverImageHandler() {
		return coverImageHandler;
	}

	MediaController getMediaController() {
		return mediaController;
	}

	/**
	 * Fills the main form fields with the trimmed wrapper values and then shows the cover. A genre
	 * id of -1 shows the free genre description; any other id shows the matching Genre entry.
	 */
	void fillFinFieldsFromIDWrapper(Mp3TableFile selectedMp3File) {
		ID3Wrapper id3Wrapper = selectedMp3File.getId3Wrapper();
		this.getId3TagMainFields().getArtistFin().setText(StringUtils.trim(id3Wrapper.getArtist()));
		this.getId3TagMainFields().getSongFin().setText(StringUtils.trim(id3Wrapper.getTitle()));
		this.getId3TagMainFields().getAlbumFin().setText(StringUtils.trim(id3Wrapper.getAlbum()));
		this.getId3TagMainFields().getTrackFin().setText(StringUtils.trim(id3Wrapper.getTrack()));
		this.getId3TagMainFields().getYearFin().setText(StringUtils.trim(id3Wrapper.getYear()));
		if (id3Wrapper.getGenre() == -1) {
			this.getId3TagMainFields().getGenre().setValue(id3Wrapper.getGenreDescription());
		} else {
			this.getId3TagMainFields().getGenre().setValue(Genre.getGenreByIntId(id3Wrapper.getGenre()));
		}
		this.getId3TagMainFields().getAlbumArtistFin().setText(StringUtils.trim(id3Wrapper.getAlbumArtist()));
		this.fillImageToCoverPicture(selectedMp3File);
	}

	/**
	 * The cover handler reports whether the image is a placeholder, and that result is stored on
	 * the row. With no image data in the tag, neither the cover view nor the row flag is changed.
	 */
	void fillImageToCoverPicture(Mp3TableFile selectedMp3File) {
		byte[] imageData = selectedMp3File.getId3Wrapper().getAlbumImage();
		if (imageData != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(imageData);
			Image img = new Image(in);
			selectedMp3File.setHasPlaceholderAlbumCover(this.getCoverImageHandler().setCoverImage(img));
		}
	}

	/**
	 * Opens the extended editor on the given files. Only a result of true refreshes the table and
	 * enables save-all; an empty result or false leaves both unchanged.
	 */
	void openExtendedTagEditor(List<Mp3TableFile> selectedMp3Files) {
		ExtendedTagEditor extendedTagEditor = new ExtendedTagEditor(selectedMp3Files);
		Optional<Boolean> dialogResult = extendedTagEditor.openEditor();
		if (dialogResult.isPresent() && dialogResult.get()) {
			this.refreshDragAndDropArea();
			this.buttonHandler.getSaveAllBtn().setDisable(false);
		}
	}

	LoadingHandler getLoadingHandler() {
		return loadingHandler;
	}

	/**
	 * The label is looked up in the resource bundle by key; a missing key throws
	 * MissingResourceException.
	 */
	private MenuItem createMenuItem(String menuEntryName, EventHandler<ActionEvent> value) {
		MenuItem menuItem = new MenuItem(Controller.resourceBundle.getString(menuEntryName));
		menuItem.setOnAction(value);
		return menuItem;
	}

	/**
	 * Returns false only when the field text is non-null, differs from the trimmed tag value and
	 * is not the placeholder shown for differing tags. Otherwise the incoming flag comes back
	 * unchanged, so a false result is never turned back to true. An empty field against a null tag
	 * counts as a change, since "" is compared with null.
	 */
	private boolean isFinFieldsAndID3Same(boolean finFieldsAndID3Same, String id3Value, TextField textField) {
		if (
				(textField.getText() == null ? null != id3Value : !textField.getText().equals(StringUtils.trim(id3Value)))
						&& textField.getText() != null
						&& !textField.getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)
		) {
			finFieldsAndID3Same = false;
		}
		return finFieldsAndID3Same;
	}

	/**
	 * Removes the first row whose path equals file. The loop stops right after the removal, since
	 * going on with the modified list would throw ConcurrentModificationException. The selection
	 * is cleared even when no row matched.
	 */
	private synchronized void removeFileFromDragAndDropArea(Path file, ArrayList<Mp3TableFile> mp3TableFiles) {
		for (Mp3TableFile mp3TableFile : mp3TableFiles) {
			if (mp3TableFile.getFile().equals(file)) {
				mp3TableFiles.remove(mp3TableFile);
				this.refreshDragAndDropArea();
				break;
			}
		}
		dragndroparea.getSelectionModel().clearSelection();
	}

	private void copyFile() {
		logger.info(() -> "Copy files");
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent clipboardContent = new ClipboardContent();
		// The file name of every selected row goes on the clipboard as a file list, which other
		// programs can paste and which the paste entries read back.
		clipboardContent.putFilesByPath(getSelectedMp3Files().stream().map(m -> m.getMp3File().getFilename()).collect(Collectors.toList()));
		clipboard.setContent(clipboardContent);
	}
}

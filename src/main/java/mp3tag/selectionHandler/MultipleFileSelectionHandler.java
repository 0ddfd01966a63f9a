package mp3tag.selectionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.TableView;

import mp3tag.AlbumCompareController;
import mp3tag.Controller;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFileStatus;
import mp3tag.items.Mp3TagObject;
import mp3tag.tagManager.AlbumListObject;

/**
 * Handles the selection of several files: the form shows the tags they share and edits go into
 * every one of them.
 */
public class MultipleFileSelectionHandler extends AbstractSelectionHandler {

	private final Controller controller;
	private final List<Mp3TableFile> selectedFiles;

	public MultipleFileSelectionHandler(Controller controller, ObservableList<Mp3TableFile> selectedItems, FXSearchFields searchFields,
										FXID3TagMainFields fxid3TagMainFields, FXButtonHandler buttonHandler,
										TableView<Mp3TableFile> dragndroparea, LoadingHandler loadingHandler, MediaController mediaController) {
		super(searchFields, fxid3TagMainFields, buttonHandler, dragndroparea, loadingHandler, mediaController);
		this.controller = controller;
		// a copy: the selection of the table changes before this handler is done
		this.selectedFiles = new ArrayList<>(selectedItems);
		buttonHandler.getBatchMp3Search().setOnAction(event -> searchAlbumOfSelection());
	}

	@Override
	public void fillMP3FileToForm() {
		throw new UnsupportedOperationException("fillMP3FileToForm");
	}

	@Override
	public Mp3TableFile getSingleSelectedFile() {
		return selectedFiles.get(0);
	}

	@Override
	public void checkFinFieldsAndID3Wrapper(boolean runInThread) {
		throw new UnsupportedOperationException("checkFinFieldsAndID3Wrapper");
	}

	@Override
	public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
		// the user pairs the album's tracks with the files; row i of the result belongs to track i
		Optional<List<IMp3TableFile>> pairedFiles = new AlbumCompareController(mp3TagObjects, selectedFiles).createAlbumCompareWindow();
		if (pairedFiles.isEmpty()) {
			return;
		}
		for (int i = 0; i < Math.min(pairedFiles.get().size(), mp3TagObjects.size()); i++) {
			if (pairedFiles.get().get(i) instanceof Mp3TableFile file && mp3TagObjects.get(i) != null) {
				writeMp3ObjectToId3Wrapper(file, mp3TagObjects.get(i));
				file.setChanged(Mp3TableFileStatus.CHANGED);
			}
		}
		getButtonHandler().getSaveAllBtn().setDisable(false);
		fillMP3FileToForm();
		refreshDragAndDropArea();
	}

	/**
	 * The batch button: searches the album of the selection with the search fields, takes the
	 * first album found and lets the user pair its tracks with the files.
	 */
	private void searchAlbumOfSelection() {
		String artist = getSearchFields().getArtistText();
		String album = getSearchFields().getSongText();
		Task<AlbumListObject> albumTask = controller.searchAlbumListObject(artist, album);
		albumTask.setOnSucceeded(event -> {
			getLoadingHandler().hideLoadingIndicator();
			Task<List<Mp3TagObject>> tracksTask = controller.searchSongInformation(this, artist, album, albumTask.getValue(), true);
			// in batch mode the controller neither starts the task nor hands on its result
			if (tracksTask != null) {
				tracksTask.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, e -> {
					if (!tracksTask.getValue().isEmpty()) {
						addMp3TagObjectsToSong(tracksTask.getValue());
					}
				});
				getLoadingHandler().showLoadingIndicator(Controller.resourceBundle.getString("albumDialog.loadingSong"));
				new Thread(tracksTask).start();
			}
		});
		albumTask.setOnFailed(event -> {
			getLoadingHandler().hideLoadingIndicator();
			StaticAlertHandler.createAlert(Alert.AlertType.WARNING, Controller.resourceBundle.getString("error.searchError"),
					Controller.resourceBundle.getString("error.searchError.message"));
		});
		getLoadingHandler().showLoadingIndicator(Controller.resourceBundle.getString("loading.searchSong"));
		new Thread(albumTask).start();
	}

	@Override
	public void openExtendedTagEditor() {
		throw new UnsupportedOperationException("openExtendedTagEditor");
	}

	@Override
	public List<Mp3TableFile> getSelectedMp3Files() {
		return selectedFiles;
	}
}

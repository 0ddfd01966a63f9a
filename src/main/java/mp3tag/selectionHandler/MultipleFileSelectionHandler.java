package mp3tag.selectionHandler;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.TableView;

import mp3tag.Controller;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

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
		throw new UnsupportedOperationException("addMp3TagObjectsToSong");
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

package mp3tag.selectionHandler;

import java.util.Collections;
import java.util.List;

import javafx.scene.control.TableView;

import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

/**
 * Handles an empty selection: the form is cleared and its buttons are disabled.
 */
public class EmtpySelectionHandler extends AbstractSelectionHandler {

	/**
	 * @param selectedFile not used; there is no selected file
	 */
	public EmtpySelectionHandler(Mp3TableFile selectedFile, FXSearchFields searchFields, FXID3TagMainFields fxid3TagMainFields,
								 FXButtonHandler buttonHandler, TableView<Mp3TableFile> dragndroparea,
								 LoadingHandler loadingHandler, MediaController mediaController) {
		super(searchFields, fxid3TagMainFields, buttonHandler, dragndroparea, loadingHandler, mediaController);
	}

	@Override
	public void fillMP3FileToForm() {
		getId3TagMainFields().setAllFieldsToNull();
		getSearchFields().getArtist().setText(null);
		getSearchFields().getSong().setText(null);
		getCoverImageHandler().setCoverImage(null);
		setButtonsDisableStatus(true);
		setButtonsVisibleStatus(true, true, true, false);
		getButtonHandler().getSearchLyricBtn().setOnAction(null);
		getButtonHandler().getAddLyricBtn().setOnAction(null);
		getButtonHandler().getBatchMp3Search().setOnAction(null);
	}

	@Override
	public Mp3TableFile getSingleSelectedFile() {
		return null;
	}

	@Override
	public void checkFinFieldsAndID3Wrapper(boolean runInThread) {
		// nothing is selected, so there is nothing to compare
	}

	@Override
	public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
		// nothing is selected to write the tags into
	}

	@Override
	public void openExtendedTagEditor() {
		// nothing is selected to edit
	}

	@Override
	public List<Mp3TableFile> getSelectedMp3Files() {
		return Collections.emptyList();
	}
}

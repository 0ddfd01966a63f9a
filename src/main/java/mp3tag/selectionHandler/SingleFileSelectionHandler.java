package mp3tag.selectionHandler;

import java.util.List;

import javafx.scene.control.TableView;

import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the selection of one file: the form shows its tags and edits go into its tag wrapper.
 */
public class SingleFileSelectionHandler extends AbstractSelectionHandler {

	private final Mp3TableFile selectedFile;

	public SingleFileSelectionHandler(Mp3TableFile selectedFile, FXSearchFields searchFields, FXID3TagMainFields fxid3TagMainFields,
									  FXButtonHandler buttonHandler, TableView<Mp3TableFile> dragndroparea,
									  MediaController mediaController, LoadingHandler loadingHandler) {
		super(searchFields, fxid3TagMainFields, buttonHandler, dragndroparea, loadingHandler, mediaController);
		this.selectedFile = selectedFile;
	}

	@Override
	public void fillMP3FileToForm() {
		fillFinFieldsFromIDWrapper(selectedFile);
		// a file without a cover shows the placeholder, not the cover of the file shown before
		if (selectedFile.getId3Wrapper().getAlbumImage() == null) {
			selectedFile.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(null));
		}
		getSearchFields().getArtist().setText(selectedFile.getSearchFields().getArtist());
		getSearchFields().getSong().setText(selectedFile.getSearchFields().getSong());
		getMediaController().setCurrentFile(selectedFile);
		boolean searchFieldsEmpty = StringUtils.isAllBlank(selectedFile.getSearchFields().getArtist(), selectedFile.getSearchFields().getSong());
		setButtonsVisibleStatus(true, true, true, false);
		setButtonsDisableStatus(false, false, searchFieldsEmpty, searchFieldsEmpty, false, false);
		getButtonHandler().getBatchMp3Search().setOnAction(null);
	}

	@Override
	public Mp3TableFile getSingleSelectedFile() {
		return selectedFile;
	}

	@Override
	public void checkFinFieldsAndID3Wrapper(boolean runInThread) {
		compareFinFieldsWithID3Wrapper(selectedFile, runInThread);
	}

	@Override
	public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
		throw new UnsupportedOperationException("addMp3TagObjectsToSong");
	}

	@Override
	public void openExtendedTagEditor() {
		openExtendedTagEditor(getSelectedMp3Files());
	}

	@Override
	public List<Mp3TableFile> getSelectedMp3Files() {
		return List.of(selectedFile);
	}
}

package mp3tag.selectionHandler;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javafx.collections.ObservableList;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;

import mp3tag.Controller;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

import org.apache.commons.lang3.StringUtils;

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
		// a tag that differs between the files shows the placeholder, which leaves it untouched on save
		getId3TagMainFields().getArtistFin().setText(commonValue(f -> StringUtils.trim(f.getId3Wrapper().getArtist()), Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS));
		getId3TagMainFields().getSongFin().setText(commonValue(f -> StringUtils.trim(f.getId3Wrapper().getTitle()), Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS));
		getId3TagMainFields().getAlbumFin().setText(commonValue(f -> StringUtils.trim(f.getId3Wrapper().getAlbum()), Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS));
		getId3TagMainFields().getTrackFin().setText(commonValue(f -> StringUtils.trim(f.getId3Wrapper().getTrack()), Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS));
		getId3TagMainFields().getYearFin().setText(commonValue(f -> StringUtils.trim(f.getId3Wrapper().getYear()), Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS));
		getId3TagMainFields().getAlbumArtistFin().setText(commonValue(f -> StringUtils.trim(f.getId3Wrapper().getAlbumArtist()), Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS));
		// the genre as the single selection shows it: a Genre, or the description of a genre without an id
		getId3TagMainFields().getGenre().setValue(commonValue(f -> f.getId3Wrapper().getGenre() == -1 ? f.getId3Wrapper().getGenreDescription()
				: Genre.getGenreByIntId(f.getId3Wrapper().getGenre()), Genre.Placeholder));
		Optional<ByteBuffer> cover = commonValue(f -> Optional.ofNullable(f.getId3Wrapper().getAlbumImage()).map(ByteBuffer::wrap), Optional.empty());
		getCoverImageHandler().setCoverImage(cover.map(image -> new Image(new ByteArrayInputStream(image.array()))).orElse(null));
		selectedFiles.forEach(f -> f.setHasPlaceholderAlbumCover(f.getId3Wrapper().getAlbumImage() == null));

		// the search is for the album the files share
		getSearchFields().getArtist().setText(commonValue(f -> StringUtils.trim(f.getId3Wrapper().getArtist()), null));
		getSearchFields().getSong().setText(commonValue(f -> StringUtils.trim(f.getId3Wrapper().getAlbum()), null));
		boolean searchFieldsEmpty = StringUtils.isAnyBlank(getSearchFields().getArtistText(), getSearchFields().getSongText());
		setButtonsVisibleStatus(false, false, false, true);
		setButtonsDisableStatus(false, true, searchFieldsEmpty, true, false, true);
	}

	@Override
	public Mp3TableFile getSingleSelectedFile() {
		return selectedFiles.get(0);
	}

	@Override
	public void checkFinFieldsAndID3Wrapper(boolean runInThread) {
		// the comparison of the first file takes back the "cover changed" mark; a new cover goes into every file
		boolean albumCoverChanged = getCoverImageHandler().isAlbumCoverChanged();
		for (Mp3TableFile file : selectedFiles) {
			getCoverImageHandler().setAlbumCoverChanged(albumCoverChanged);
			byte[] albumImage = file.getId3Wrapper().getAlbumImage();
			String albumImageMimeType = file.getId3Wrapper().getAlbumImageMimeType();
			compareFinFieldsWithID3Wrapper(file, runInThread);
			// the form shows no cover of its own when the covers differ, so an unchanged cover is put back
			if (!albumCoverChanged && albumImage != null && !Arrays.equals(albumImage, file.getId3Wrapper().getAlbumImage())) {
				file.getId3Wrapper().setAlbumImage(albumImage, albumImageMimeType);
			}
		}
	}

	@Override
	public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
		throw new UnsupportedOperationException("addMp3TagObjectsToSong");
	}

	@Override
	public void openExtendedTagEditor() {
		openExtendedTagEditor(selectedFiles);
	}

	@Override
	public List<Mp3TableFile> getSelectedMp3Files() {
		return selectedFiles;
	}

	/**
	 * @return the value of the first file when every file has it, else otherwise
	 */
	private <T> T commonValue(Function<Mp3TableFile, T> value, T otherwise) {
		return selectedFiles.stream().map(value).distinct().count() == 1 ? value.apply(selectedFiles.get(0)) : otherwise;
	}
}

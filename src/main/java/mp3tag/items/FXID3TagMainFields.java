/*
 * Holds the edit fields for the main ID3 values and turns their content into an ID3Wrapper.
 * convertFinFieldsToWrapper fills in missing tags, copies each text field onto the wrapper by
 * property name, sets the genre from either a Genre entry or free text, and then adds the current
 * album cover as JPEG or clears it. setAllFieldsToNull clears the fields together, and
 * getByteArrayFromImage turns a JavaFX image into JPEG bytes.
 */
package mp3tag.items;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import mp3tag.Controller;
import mp3tag.CoverImageHandler;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FXID3TagMainFields {

    /**
     * MIME type stored with each cover, since getByteArrayFromImage encodes as JPEG.
     */
    public static final String JPEG_MIME_TYPE = "image/jpeg";

    private final Logger logger = LogManager.getLogger(FXID3TagMainFields.class);

    /**
     * The edit fields are given once in the constructor and never replaced; genre is typed Object
     * so it can hold a Genre entry or typed text.
     */
    private final TextField artistFin;
    private final TextField songFin;
    private final TextField trackFin;
    private final TextField albumFin;
    private final TextField yearFin;
    private final TextField albumArtistFin;
    private final ComboBox<Object> genre;


    public FXID3TagMainFields(TextField artistFin, TextField songFin,
                              TextField trackFin, TextField albumFin,
                              TextField yearFin, TextField albumArtistFin,
                              ComboBox<Object> genre) {

        this.artistFin = artistFin;
        this.songFin = songFin;
        this.trackFin = trackFin;
        this.albumFin = albumFin;
        this.yearFin = yearFin;
        this.albumArtistFin = albumArtistFin;
        this.genre = genre;

    }

    public TextField getArtistFin() {
        return artistFin;
    }

    public TextField getSongFin() {
        return songFin;
    }

    public TextField getTrackFin() {
        return trackFin;
    }

    public TextField getAlbumFin() {
        return albumFin;
    }

    public TextField getYearFin() {
        return yearFin;
    }

    public TextField getAlbumArtistFin() {
        return albumArtistFin;
    }

    public ComboBox<Object> getGenre() {
        return genre;
    }

    public ID3Wrapper convertFinFieldsToWrapper(ID3Wrapper id3Wrapper, boolean isPlaceholderImage) {

        // Keys are ID3Wrapper bean property names, which BeanUtils.setProperty maps to the
        // matching setter, e.g. "albumArtist" to setAlbumArtist.
        HashMap<String, String> properties = new HashMap<>();

        properties.put("title", getSongFin().getText());
        properties.put("artist", getArtistFin().getText());
        properties.put("album", getAlbumFin().getText());
        properties.put("year", getYearFin().getText());
        properties.put("track", getTrackFin().getText());
        properties.put("albumArtist", getAlbumArtistFin().getText());


        // A missing v1 or v2 tag is added as a fresh v1 or v2.3 tag, also for a change of genre
        // or cover alone; the existing tag keeps its other fields.
        if (id3Wrapper.getId3v1Tag() == null || id3Wrapper.getId3v2Tag() == null) {
            id3Wrapper = new ID3Wrapper(id3Wrapper.getId3v1Tag() == null ? new ID3v1Tag() : id3Wrapper.getId3v1Tag(), id3Wrapper.getId3v2Tag() == null ? new ID3v23Tag() : id3Wrapper.getId3v2Tag());
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            try {
                // Null fields and fields holding Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS are
                // skipped, so the wrapper keeps its value for them.
                if (entry.getValue() != null && !entry.getValue().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    // Empty values are written as "\0" so the field is cleared
                    BeanUtils.setProperty(id3Wrapper, entry.getKey(), (entry.getValue().isEmpty() ? "\0" : entry.getValue()));
                }
            }
            catch (IllegalAccessException | InvocationTargetException e) {
                // A failing property is logged and the loop goes on with the others.
                logger.error("Cannot set Fin-Field to ID3Wrapper", e);
            }
        }

        // An empty combo box or Genre.Placeholder leaves the genre as it is.
        if (isGenreSet()) {
            // A free-text genre has no Genre entry: mp3agic's list of genre names gives its id, and
            // a name it does not know gives -1, which clears the ID3v1 genre.
            if (getGenre().getValue() instanceof Genre) {
                id3Wrapper.setGenre(((Genre) getGenre().getValue()).getId());
            }
            else {
                String genreText = String.valueOf(getGenre().getValue());
                int genreId = ID3v1Genres.matchGenreDescription(genreText);
                id3Wrapper.setGenre(genreId);
                if (genreId == -1) {
                    // mp3agic's ID3v2.3 tag takes listed genres only; its ID3v2.4 tag makes the
                    // genre text frame (TCON) for any text, which goes into the wrapper's tag.
                    ID3v24Tag genreTag = new ID3v24Tag();
                    genreTag.setGenreDescription(genreText);
                    ID3v2FrameSet genreFrameSet = new ID3v2FrameSet(AbstractID3v2Tag.ID_GENRE);
                    // Copies the data of the frame that the v2.4 tag built and puts it under the
                    // genre id in the wrapper's v2 tag, replacing any genre frame set there; after
                    // the fill-in above, that tag is never null.
                    genreFrameSet.addFrame(new ID3v2Frame(AbstractID3v2Tag.ID_GENRE, genreTag.getFrameSets().get(AbstractID3v2Tag.ID_GENRE).getFrames().get(0).getData()));
                    id3Wrapper.getId3v2Tag().getFrameSets().put(AbstractID3v2Tag.ID_GENRE, genreFrameSet);
                }
            }
        }
        // With a placeholder image the cover is removed from the v2 tag; otherwise the image held
        // by CoverImageHandler is written.
        if (!isPlaceholderImage) {
            addImageToWrapper(id3Wrapper, CoverImageHandler.getInstance().getAlbumCoverImage().getImage());
        }
        else {
            addImageToWrapper(id3Wrapper, null);
        }

        return id3Wrapper;
    }

    public byte[] getByteArrayFromImage(Image coverImage) {
        byte[] result = null;
        // A null BufferedImage skips encoding and the method returns null; an IOException while
        // writing also gives null.
        BufferedImage bImage = SwingFXUtils.fromFXImage(coverImage, null);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        if (bImage != null) {
            // Create new (blank) image of required (JPG) type
            BufferedImage convertedBufferedImage = new BufferedImage(bImage.getWidth(), bImage.getHeight(), BufferedImage.TYPE_INT_RGB);

            // Draw the original image on top of a white background
            convertedBufferedImage.createGraphics().drawImage(bImage, 0, 0, Color.WHITE, null);

            try {
                // JPEG has no alpha channel, hence the RGB copy above, with transparent parts
                // drawn over white.
                ImageIO.write(convertedBufferedImage, "jpeg", outputStream);
                outputStream.flush();
                result = outputStream.toByteArray();
                outputStream.close();
            } catch (IOException e) {
                logger.error("Cannot add the album image to ID3-Tag", e);
            }
        }

        return result;
    }

    /**
     * Clears all seven edit fields, the genre choice included.
     */
    public void setAllFieldsToNull() {
        getArtistFin().setText(null);
        getSongFin().setText(null);
        getAlbumFin().setText(null);
        getTrackFin().setText(null);
        getYearFin().setText(null);
        getGenre().setValue(null);
        getAlbumArtistFin().setText(null);
    }

    private boolean isGenreSet() {
        // Placeholder is compared by reference, so only that exact value counts as unset.
        return getGenre().getValue() != null && getGenre().getValue() != Genre.Placeholder;
    }

    private void addImageToWrapper(ID3Wrapper id3Wrapper, Image coverImage) {
        // A null image clears the cover from the v2 tag only; the v1 tag holds no image.
        if (coverImage != null){
            id3Wrapper.setAlbumImage(getByteArrayFromImage(coverImage), JPEG_MIME_TYPE);
        }
        else {
            id3Wrapper.getId3v2Tag().clearAlbumImage();
        }

    }

}

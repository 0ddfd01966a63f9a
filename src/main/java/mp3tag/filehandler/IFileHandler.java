package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.Mp3File;

import mp3tag.utils.exception.FileCreationException;

/**
 * Saves an Mp3File with new tags under a file name built from a format, and can adjust the volume.
 */
public interface IFileHandler {

    /**
     * Save the mp3-File. If it is checked to set the volume, this function will set it as well
     * @param mp3FileToSave File to save
     * @param id3Wrapper Wrapper with new tags
     * @param saveFormat Format for filename
     * @param withVolume boolean, if volume for MP3-File should be set
     * @return Mp3-File with new values and a potential volume.
     * @throws Exception If something went wrong, like no free space left on the device
     * @throws FileCreationException Something went wrong with the filename
     */
    Mp3File saveMp3File(Mp3File mp3FileToSave, ID3Wrapper id3Wrapper, String saveFormat, boolean withVolume) throws Exception, FileCreationException;

}

/*
 * Lists the genres with their numeric ids, plus one placeholder. It converts between a genre and
 * its id or its display name and gives a name-sorted list for choosers. Only the placeholder's
 * name depends on the current language; every other name is fixed.
 */
package mp3tag.items;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import mp3tag.Controller;

/**
 * The ID3v1 genres with their numeric ids, as mp3agic reads and writes them. Placeholder (id -1)
 * stands for "no change" when the selected files have different genres.
 */
public enum Genre {
    /**
     * The ids run from 0 to 147 in declaration order, following the ID3v1 numbering.
     */
    BLUES(0, "Blues"),
    CLASSIC_ROCK(1, "Classic Rock"),
    COUNTRY(2, "Country"),
    DANCE(3, "Dance"),
    DISCO(4, "Disco"),
    FUNK(5, "Funk"),
    GRUNGE(6, "Grunge"),
    HIP_HOP(7, "Hip-Hop"),
    JAZZ(8, "Jazz"),
    METAL(9, "Metal"),
    NEW_AGE(10, "New Age"),
    OLDIES(11, "Oldies"),
    OTHER(12, "Other"),
    POP(13, "Pop"),
    R_AND_B(14, "R&B"),
    RAP(15, "Rap"),
    REGGAE(16, "Reggae"),
    ROCK(17, "Rock"),
    TECHNO(18, "Techno"),
    INDUSTRIAL(19, "Industrial"),
    ALTERNATIVE(20, "Alternative"),
    SKA(21, "Ska"),
    DEATH_METAL(22, "Death Metal"),
    PRANKS(23, "Pranks"),
    SOUNDTRACK(24, "Soundtrack"),
    EURO_TECHNO(25, "Euro-Techno"),
    AMBIENT(26, "Ambient"),
    TRIP_HOP(27, "Trip-Hop"),
    VOCAL(28, "Vocal"),
    JAZZ_AND_FUNK(29, "Jazz+Funk"),
    FUSION(30, "Fusion"),
    TRANCE(31, "Trance"),
    CLASSICAL(32, "Classical"),
    INSTRUMENTAL(33, "Instrumental"),
    ACID(34, "Acid"),
    HOUSE(35, "House"),
    GAME(36, "Game"),
    SOUND_CLIP(37, "Sound Clip"),
    GOSPEL(38, "Gospel"),
    NOISE(39, "Noise"),
    ALT_ROCK(40, "Alt Rock"),
    BASS(41, "Bass"),
    SOUL(42, "Soul"),
    PUNK(43, "Punk"),
    SPACE(44, "Space"),
    MEDITATIVE(45, "Meditative"),
    INSTRUMENTAL_POP(46, "Instrumental Pop"),
    INSTRUMENTAL_ROCK(47, "Instrumental Rock"),
    ETHNIC(48, "Ethnic"),
    GOTHIC(49, "Gothic"),
    DARKWAVE(50, "Darkwave"),
    TECHNO_INDUSTRIAL(51, "Techno-Industrial"),
    ELECTRONIC(52, "Electronic"),
    POP_FOLK(53, "Pop-Folk"),
    EURODANCE(54, "Eurodance"),
    DREAM(55, "Dream"),
    SOUTHERN_ROCK(56, "Southern Rock"),
    COMEDY(57, "Comedy"),
    CULT(58, "Cult"),
    GANGSTA(59, "Gangsta"),
    TOP_40(60, "Top 40"),
    CHRISTIAN_RAP(61, "Christian Rap"),
    POP_FUNK(62, "Pop/Funk"),
    JUNGLE(63, "Jungle"),
    NATIVE_AMERICAN(64, "Native American"),
    CABARET(65, "Cabaret"),
    NEW_WAVE(66, "New Wave"),
    PSYCHEDELIC(67, "Psychedelic"),
    RAVE(68, "Rave"),
    SHOWTUNES(69, "Showtunes"),
    TRAILER(70, "Trailer"),
    LO_FI(71, "Lo-Fi"),
    TRIBAL(72, "Tribal"),
    ACID_PUNK(73, "Acid Punk"),
    ACID_JAZZ(74, "Acid Jazz"),
    POLKA(75, "Polka"),
    RETRO(76, "Retro"),
    MUSICAL(77, "Musical"),
    ROCK_AND_ROLL(78, "Rock & Roll"),
    HARD_ROCK(79, "Hard Rock"),
    FOLK(80, "Folk"),
    FOLK_ROCK(81, "Folk/Rock"),
    NATIONAL_FOLK(82, "National Folk"),
    SWING(83, "Swing"),
    FAST_FUSION(84, "Fast Fusion"),
    BEBOB(85, "Bebob"),
    LATIN(86, "Latin"),
    REVIVAL(87, "Revival"),
    CELTIC(88, "Celtic"),
    BLUEGRASS(89, "Bluegrass"),
    AVANTGARDE(90, "Avantgarde"),
    GOTHIC_ROCK(91, "Gothic Rock"),
    PROGRESSIVE_ROCK(92, "Progressive Rock"),
    PSYCHEDELIC_ROCK(93, "Psychedelic Rock"),
    SYMPHONIC_ROCK(94, "Symphonic Rock"),
    SLOW_ROCK(95, "Slow Rock"),
    BIG_BAND(96, "Big Band"),
    CHORUS(97, "Chorus"),
    EASY_LISTENING(98, "Easy Listening"),
    ACOUSTIC(99, "Acoustic"),
    HUMOUR(100, "Humour"),
    SPEECH(101, "Speech"),
    CHANSON(102, "Chanson"),
    OPERA(103, "Opera"),
    CHAMBER_MUSIC(104, "Chamber Music"),
    SONATA(105, "Sonata"),
    SYMPHONY(106, "Symphony"),
    BOOTY_BASS(107, "Booty Bass"),
    PRIMUS(108, "Primus"),
    PORN_GROOVE(109, "Porn Groove"),
    SATIRE_PARODY(110, "Satire/Parody"),
    SLOW_JAM(111, "Slow Jam"),
    CLUB(112, "Club"),
    TANGO(113, "Tango"),
    SAMBA(114, "Samba"),
    FOLKLORE(115, "Folklore"),
    BALLAD(116, "Ballad"),
    POWER_BALLAD(117, "Power Ballad"),
    RHYTHMIC_SOUL(118, "Rhythmic Soul"),
    FREESTYLE(119, "Freestyle"),
    DUET(120, "Duet"),
    PUNK_ROCK(121, "Punk Rock"),
    DRUM_SOLO(122, "Drum Solo"),
    ACAPELLA(123, "Acapella"),
    EURO_HOUSE(124, "Euro-House"),
    DANCE_HALL(125, "Dance Hall"),
    GOA(126, "Goa"),
    DRUM_AND_BASS(127, "Drum & Bass"),
    CLUB_HOUSE(128, "Club-House"),
    HARDCORE(129, "Hardcore"),
    TERROR(130, "Terror"),
    INDIE(131, "Indie"),
    BRITPOP(132, "BritPop"),
    NEGERPUNK(133, "Negerpunk"),
    POLSK_PUNK(134, "Polsk Punk"),
    BEAT(135, "Beat"),
    CHRISTIAN_GANGSTA(136, "Christian Gangsta"),
    HEAVY_METAL(137, "Heavy Metal"),
    BLACK_METAL(138, "Black Metal"),
    CROSSOVER(139, "Crossover"),
    CONTEMPORARY_CHR(140, "Contemporary Chr"),
    CHRISTIAN_ROCK(141, "Christian Rock"),
    MERENGUE(142, "Merengue"),
    SALSA(143, "Salsa"),
    THRASH_METAL(144, "Thrash Metal"),
    ANIME(145, "Anime"),
    JPOP(146, "JPop"),
    SYNTHPOP(147, "Synthpop"),
    /**
     * Its name stays null because getName substitutes the localized placeholder text. Its id of -1
     * lies outside the range of real ids.
     */
    Placeholder(-1, null);

    private final int id;
    /**
     * Null only for the placeholder. Callers should use getName, not this field.
     */
    private final String name;

    Genre(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * The placeholder shows the "different tags" text of the current language.
     */
    public String getName() {
        // Returns the placeholder text at the time of the call, so it follows the resource
        // language that is active then.
        return this == Placeholder ? Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS : name;
    }

    /**
     * Case-insensitive lookup by name, the placeholder included; null for an empty or unknown name.
     */
    public static Genre getGenreByName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        // The name is trimmed and compared ignoring case with getName, so the placeholder matches
        // its localized text. Example: " rock " matches ROCK and not "Rock & Roll". Matches are
        // tried in declaration order.
        return Arrays.stream(values()).filter(g -> name.trim().equalsIgnoreCase(g.getName())).findFirst().orElse(null);
    }

    public static Genre getGenreByIntId(int id) {
        // Example: 17 gives ROCK and -1 gives the placeholder. Any other id outside 0 to 147, such
        // as 148, gives null.
        return Arrays.stream(values()).filter(g -> g.id == id).findFirst().orElse(null);
    }

    /**
     * The real genres sorted by name, without the placeholder.
     */
    public static List<Genre> getSortedGenres() {
        // String order is case-sensitive, and uppercase letters sort before lowercase ones.
        // Example: "JPop" comes before "Jazz" because 'P' comes before 'a', and "Bebob" comes
        // before "BritPop".
        return Arrays.stream(values()).filter(g -> g != Placeholder).sorted(Comparator.comparing(Genre::getName)).collect(Collectors.toList());
    }
}

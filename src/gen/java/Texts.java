/*
 * Builds the string banks of each language pack. english() fills 12 banks with "T<bank>.<id>"
 * placeholders, then overwrites the slots the game uses. texts() starts from that English set for
 * every language; for language 1 it swaps any string that exactly matches an English key in the
 * GERMAN, TIPS or TALK pairs. pack() encodes each bank as a u16 count followed by zero-terminated
 * strings and rejects unsupported characters. igpStrings supplies the strings for one /dataIGP
 * variant.
 */
import java.util.HashMap;
import java.util.Map;

/**
 * Text packs /t0 (English) and /t1 (German): blob i = bank i (0..11); a bank is u16 LE count, then
 * count zero-terminated ASCII strings. Known texts get a short label, the rest "T<bank>.<id>".
 */
public class Texts {
    /**
     * Sets how many t packs DataGen writes and how many language rows the languages menu has. Only
     * language 1 is translated.
     */
    static final int LANGS = 2;
    /**
     * Slots per bank. Writing past these sizes in english() throws ArrayIndexOutOfBoundsException,
     * e.g. bank 3 holds exactly 50.
     */
    static final int[] SIZES = {200, 250, 163, 50, 128, 128, 128, 128, 128, 128, 128, 128};

    static String[][] english() {
        String[][] t = new String[12][];
        for (int b = 0; b < 12; b++) {
            t[b] = new String[SIZES[b]];
            // Every slot starts non-null, e.g. bank 5 slot 7 stays "T5.7" unless it is overwritten
            // later.
            for (int i = 0; i < SIZES[b]; i++) t[b][i] = "T" + b + "." + i;
        }
        String[] z = t[0];
        set(z, 0, "", "DELETE", "T0.2", "DONE", "BACK", "NEXT", "START", "SELECT", "YES", "NO", "ENGLISH",
            "CONTINUE", "NEW GAME", "CHAPTERS", "OPTIONS", "ABOUT", "MORE GAMES", "EXIT", "FREE PLAY",
            "CHAPTER 1", "CHAPTER 2", "CHAPTER 3", "CHAPTER 4", "CHAPTER 5", "SOUND", ": ON", ": OFF",
            "RESET GAME", "LANGUAGE");
        // The trailing newline is part of the GERMAN key, so the match and translation depend on
        // it.
        z[29] = "ABOUT\nPLACEHOLDER DATA BUILD\n";
        z[30] = "HOW TO PLAY\n\nARROWS OR 2 4 6 8: WALK\n5: TALK OR USE\nLEFT SOFT KEY: MENU\nRIGHT SOFT KEY: CITY MAP";
        z[31] = "PEOPLE\n\nWALK UP TO A PERSON\nAND PRESS 5 TO TALK";
        z[32] = "PLACES\n\nSTAND IN A SPOT\nAND PRESS 5 TO USE IT";
        z[33] = "TIME AND MONEY\n\nSERVICES COST TIME\nAND MONEY";
        z[34] = "JOBS\n\nPLAY THE JOB GAME\nTO EARN MONEY";
        z[35] = "THE MAP\n\nCHOOSE A DISTRICT\nTHEN A PLACE";
        z[36] = "SAVING\n\nTHE GAME SAVES\nAT EVERY PLACE";
        z[37] = "THE END OF ABOUT\n\nPRESS OK TO RETURN";
        set(z, 38, "ALEX", "SAM", "MALE", "FEMALE", "NEW CHARACTER", "WARDROBE", "OWN OUTFIT", "OUTFIT 1",
            "OUTFIT 1", "OUTFIT 2", "OUTFIT 3", "OUTFIT 4", "OUTFIT 5", "OUTFIT 6", "GENDER", "SKIN", "NAME",
            "SKIN 1", "SKIN 2", "SKIN 3", "SKIN 4", "SKIN 5", "STYLE A", "STYLE B", "STYLE C", "STYLE D",
            "STYLE E", "STYLE F", "STYLE G", "STYLE H", "STYLE I", "STYLE J");
        // Slots 70..134 become "PART A0".."PART A64" and slots 135..182 become "PART B0".."PART
        // B47".
        for (int i = 70; i < 183; i++) z[i] = "PART " + (i < 135 ? "A" : "B") + (i < 135 ? i - 70 : i - 135);
        z[183] = "LEFT/RIGHT: CHANGE\n5: NEXT";
        z[184] = "UP/DOWN: PIECE\nLEFT/RIGHT: COLOUR";
        z[185] = "KEYS 2-9: LETTERS\nRIGHT SOFT KEY: DELETE";
        z[186] = "LEFT SOFT KEY: START";
        z[187] = "UP/DOWN: OUTFIT\n5: WEAR IT";
        set(z, 188, "LOADING", "TURN SOUND ON?", "EXIT THE GAME?", "ERASE THE SAVED GAME?", "DEUTSCH");
        z[199] = "PLEASE WAIT";

        String[] o = t[1];
        String[] places = {"HOME", "CAFE", "PARK", "OFFICE", "SHOP", "GYM", "CLUB", "BEACH", "MALL", "BAR",
            "SCHOOL", "CINEMA", "DINER", "MUSEUM", "STATION", "HOTEL", "STUDIO", "PIER", "GARDEN", "TOWER"};
        // The place names fill slots 137..156, the same ids that Tables lists as items of menu row
        // 1.
        for (int i = 0; i < 20; i++) o[137 + i] = places[i];
        String[] stats = {"HUNGER", "ENERGY", "STRESS", "HYGIENE", "FUN", "MOOD", "CHARM", "WIT", "FITNESS",
            "STYLE", "FAME", "GROUP 1", "GROUP 2", "GROUP 3", "GROUP 4", "GROUP 5", "GROUP 6"};
        // The 17 stat names fill slots 157..173, just below the page titles at 174.
        for (int i = 0; i < stats.length; i++) o[157 + i] = stats[i];
        set(o, 181, "SOUND", ": ON", ": OFF", "MAIN MENU", "EXIT GAME");
        set(o, 200, "", "BACK", "T1.202", "T1.203", "OK", "SKIP", "SELECT", "T1.207", "MENU", "YES", "NO",
            "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN", "PRESS 5", "LOADING");
        set(o, 230, "TRIES", "ROUND", "NOT ENOUGH MONEY", "THIS JOB IS LOCKED", "CLOSED AT THIS HOUR",
            "ONLY ONCE EVERY 6 DAYS", "TOO LATE FOR THIS PLACE", "YOU ARE HUNGRY", "YOU ARE TIRED",
            "YOU ARE STRESSED", "YOU NEED A SHOWER", "YOU ARE BORED");
        set(o, 247, "QUIT THE GAME?", "BACK TO THE MAIN MENU?", "THE END\n\nTHANKS FOR PLAYING");
        // actions and hotspots (see Levels) and ring / level rows (see Tables)
        set(o, 1, "CHAT", "JOKE", "FLIRT", "GIFT", "TALK", "DATE", "ASK");
        set(o, 10, "LEVEL 1", "LEVEL 2", "LEVEL 3", "LEVEL 4", "LEVEL 5");
        set(o, 20, "EAT", "SLEEP", "SHOWER", "COFFEE", "GO OUT", "WORK", "WARDROBE", "BUY", "HOME", "READ");
        set(o, 40, "KITCHEN", "BED", "DOOR", "COUNTER", "DESK", "WARDROBE", "EXIT", "BENCH");
        // in-game menu: page titles, profile, records; job game hints and panels
        set(o, 174, "OPTIONS", "GOAL", "STATS", "PEOPLE", "GROUPS", "PROFILE", "RECORDS");
        set(o, 191, "LIT");
        set(o, 193, "CHAPTERS");
        set(o, 195, "CHAPTER 1", "CHAPTER 2", "CHAPTER 3", "CHAPTER 4", "CHAPTER 5");
        set(o, 221, "REPEAT THE PATTERN WITH THE ARROWS", "CATCH THE SHOWN SYMBOLS IN ANY ORDER: LEFT/RIGHT",
            "CATCH THE SYMBOLS FROM THE BOTTOM UP, IN ORDER: LEFT/RIGHT");
        set(o, 226, "OFFICE", "YOU EARNED", "WRONG SYMBOL! 5: TRY AGAIN", "WRONG BUTTON! 5: TRY AGAIN");
        String[] b2 = t[2];
        // The 8 tips repeat in order, so bank 3 slot 10 gets tip 10 % 8 = 2 (English column).
        for (int i = 0; i < 50; i++) t[3][i] = TIPS[i % TIPS.length][0];   // loading tips
        // Slots 32..35 are overwritten next by pronouns, and slots 47 and 48 are overwritten
        // further down.
        for (int i = 0; i < 47; i++) b2[i] = "PERSON " + i;
        set(b2, 32, "HE", "SHE", "HIM", "HER");
        b2[47] = "THE STAR OF THE TOWN";
        // Slot 46 + i describes person i, from slot 48 ("PERSON 2 LIVES IN TOWN") to slot 82
        // (person 36).
        for (int i = 2; i < 37; i++) b2[46 + i] = "PERSON " + i + " LIVES IN TOWN";
        // what people say: 93-123 greetings, 124-153 not yet (tier above yours), 159 date refused, 160 not
        // available, 161 done already, 154-158 and 162 the special people
        for (int i = 93; i <= 162; i++) b2[i] = TALK[i <= 123 ? 0 : i < 154 ? 1 : i < 159 || i == 162 ? 2 : i - 156][0];
        // This runs after the loop above, so it replaces the generic line in slot 48.
        b2[48] = "YOUR NEIGHBOUR, KNOWS EVERYONE";
        // story dialogs, chapter 1 (bank 4): GOAL (163) records the dialog as the goal (menu page 1);
        // the ~span~ of a story dialog comes back as the reminder notice
        String[] c = t[4];
        set(c, 0, "NO GOAL YET", "WELCOME HOME! WALK WITH THE ARROWS, 5 USES A SPOT OR TALKS.",
            "THE CITY MAP IS OPEN: RIGHT SOFT KEY. PERSON 2 WANTS A WORD WITH YOU.",
            GOAL + "I NEED A FAVOUR. ~EARN $300: WORK AT THE DINER~ THEN COME BACK.",
            "THE DINER IS ON THE MAP. GOOD LUCK!", "YOU HAVE $300! THE TOWN WILL HEAR OF YOU.");
        // Banks 5..11 share bank 4's "NO GOAL YET" as slot 0.
        for (int b = 5; b < 12; b++) t[b][0] = c[0];   // the GOAL page of later chapters and free play
        return t;
    }

    /** Control byte 163 in a dialog: record it as the current goal (SpriteFont skips it when drawing). */
    static final String GOAL = "\u00a3";

    /**
     * Copies the values into consecutive slots from `from`; a run past the bank end throws
     * IndexOutOfBoundsException.
     */
    static void set(String[] a, int from, String... v) {
        System.arraycopy(v, 0, a, from, v.length);
    }

    /**
     * Pairs of {English, German}. texts() matches whole strings exactly, so an English text
     * translates only if it equals a key character for character.
     */
    static final String[][] GERMAN = {
        {"DELETE", "LOESCHEN"}, {"DONE", "FERTIG"}, {"BACK", "ZURUECK"}, {"NEXT", "WEITER"}, {"SELECT", "WAEHLEN"},
        {"YES", "JA"}, {"NO", "NEIN"}, {"CONTINUE", "FORTSETZEN"}, {"NEW GAME", "NEUES SPIEL"},
        {"CHAPTERS", "KAPITEL"}, {"OPTIONS", "OPTIONEN"}, {"ABOUT", "INFO"}, {"MORE GAMES", "MEHR SPIELE"},
        {"EXIT", "BEENDEN"}, {"FREE PLAY", "FREIES SPIEL"}, {"SOUND", "TON"}, {": ON", ": AN"},
        {": OFF", ": AUS"}, {"RESET GAME", "SPIEL LOESCHEN"}, {"LANGUAGE", "SPRACHE"}, {"LOADING", "LADEN"},
        {"TURN SOUND ON?", "TON EINSCHALTEN?"}, {"EXIT THE GAME?", "SPIEL BEENDEN?"},
        {"ERASE THE SAVED GAME?", "SPIELSTAND LOESCHEN?"}, {"PLEASE WAIT", "BITTE WARTEN"},
        {"MAIN MENU", "HAUPTMENUE"}, {"EXIT GAME", "SPIEL BEENDEN"}, {"MENU", "MENUE"}, {"PRESS 5", "TASTE 5"},
        {"QUIT THE GAME?", "SPIEL BEENDEN?"}, {"BACK TO THE MAIN MENU?", "ZUM HAUPTMENUE?"}, {"START", "LOS"},
        {"NEW CHARACTER", "NEUE FIGUR"}, {"GENDER", "GESCHLECHT"}, {"SKIN", "HAUT"}, {"NAME", "NAME"},
        {"MALE", "MANN"}, {"FEMALE", "FRAU"}, {"WARDROBE", "KLEIDER"},
        {"ABOUT\nPLACEHOLDER DATA BUILD\n", "INFO\nPLATZHALTER-DATEN\n"}, {"SKIP", "UEBERSPRINGEN"}};

    /**
     * Rows are picked by slot in bank 2: greetings (93..123) use row 0, not-yet lines (124..153)
     * row 1, 154..158 and 162 row 2, and 159..161 rows 3..5 through i - 156.
     */
    static final String[][] TALK = {
        {"HELLO! GOOD TO SEE YOU.", "HALLO! SCHOEN, DICH ZU SEHEN."},
        {"SORRY, I DON'T KNOW YOU WELL ENOUGH YET.", "TUT MIR LEID, ICH KENNE DICH NOCH NICHT GUT GENUG."},
        {"NOT NOW, I'M BUSY.", "JETZT NICHT, ICH HABE ZU TUN."},
        {"LET'S GET TO KNOW EACH OTHER BETTER FIRST.", "LASS UNS ERST BESSER KENNENLERNEN."},
        {"SORRY, I'M NOT AVAILABLE.", "TUT MIR LEID, ICH BIN VERGEBEN."},
        {"WE DID THAT ALREADY. LET'S TRY SOMETHING ELSE.", "DAS HATTEN WIR SCHON. LASS UNS WAS ANDERES MACHEN."}};

    /**
     * Column 0 fills bank 3 in English; the same pairs serve as translation keys for German.
     */
    static final String[][] TIPS = {
        {"5 TALKS TO THE PERSON NEXT TO YOU OR USES THE SPOT YOU STAND IN.",
            "5 SPRICHT MIT DER PERSON NEBEN DIR ODER BENUTZT DEN ORT, AN DEM DU STEHST."},
        {"THE RIGHT SOFT KEY OPENS THE CITY MAP. EVERY TRIP COSTS TIME.",
            "DIE RECHTE SOFTTASTE OEFFNET DEN STADTPLAN. JEDE FAHRT KOSTET ZEIT."},
        {"WORK AT THE DINER TO EARN MONEY.", "ARBEITE IM DINER, UM GELD ZU VERDIENEN."},
        {"EAT, SLEEP AND SHOWER TO KEEP YOUR NEEDS UP.", "ISS, SCHLAF UND DUSCH DICH, DAMIT ES DIR GUT GEHT."},
        {"TALK TO PEOPLE OFTEN AND THEY WILL LIKE YOU MORE.", "SPRICH OFT MIT DEN LEUTEN, DANN MOEGEN SIE DICH MEHR."},
        {"THE LEFT SOFT KEY OPENS THE MENU: YOUR GOAL, STATS AND RECORDS.",
            "DIE LINKE SOFTTASTE OEFFNET DAS MENUE: ZIEL, WERTE UND REKORDE."},
        {"THE WARDROBE AT HOME CHANGES YOUR OUTFIT.", "IM KLEIDERSCHRANK ZU HAUSE WECHSELST DU DEIN OUTFIT."},
        {"THE GAME SAVES AT EVERY PLACE.", "DAS SPIEL SPEICHERT AN JEDEM ORT."}};

    static String[][] texts(int lang) {
        // english() builds new arrays on every call, so replacing strings for German cannot change
        // the English pack.
        String[][] t = english();
        if (lang == 1) {
            Map<String, String> de = new HashMap<>();
            // When the same English key appears in more than one list, put keeps the pair read
            // last.
            for (String[][] list : new String[][][] {GERMAN, TIPS, TALK})
                for (String[] p : list) de.put(p[0], p[1]);
            // Every slot of every bank is checked. "SOUND" in bank 0 slot 24 and bank 1 slot 181
            // both become "TON", while placeholders such as "T0.2" stay as they are.
            for (String[] bank : t)
                for (int i = 0; i < bank.length; i++)
                    if (de.containsKey(bank[i])) bank[i] = de.get(bank[i]);
        }
        return t;
    }

    static byte[][] pack(int lang) {
        String[][] t = texts(lang);
        byte[][] p = new byte[12][];
        for (int b = 0; b < 12; b++) {
            // The count is the bank's array length, i.e. SIZES[b].
            DataGen.B o = new DataGen.B().s16(t[b].length);
            for (String s : t[b]) {
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    // A NUL would cut a string short, and chars above 126 are rejected except the
                    // 0xA3 goal mark, which str writes as byte 163.
                    if (c == 0 || c > 126 && c != GOAL.charAt(0)) throw new IllegalStateException("non-ASCII text " + b + "." + s);
                }
                // The 0 byte ends each string; strings are stored in slot order with no index
                // table.
                o.str(s).b(0);
            }
            p[b] = o.get();
        }
        return p;
    }

    /** /dataIGP blob 0 strings for one variant: 0..6 items, 7..9 select box, 10..19 options. */
    static String[] igpStrings(int v) {
        // Variant 0 gets the English word; any other variant gets the German one.
        String sel = v == 0 ? "VISIT" : "BESUCHEN";
        // 20 strings: seven items, the select-box word three times, then eight options and two
        // more strings.
        return new String[] {"LINK ONE", "LINK TWO", "LINK THREE", "GROUP ONE", "GROUP TWO", "GROUP THREE",
            "OPERATOR", sel, sel, sel, "OPTION 1A", "OPTION 1B", "OPTION 1C", "OPTION 1D", "OPTION 2A",
            "OPTION 2B", "OPTION 2C", "OPTION 2D", "OPERATOR", "SIMULATIONS"};
    }
}

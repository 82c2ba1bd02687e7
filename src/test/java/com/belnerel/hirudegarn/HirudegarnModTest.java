/*
 * Checks what constructing HirudegarnMod does to the konatsuseijin race config under the working
 * folder. In most cases install writes character.json, runs the constructor and returns the file
 * text, which parse and superforms turn into a compact array string for comparison. Cases share
 * the fixed paths RACE, CHARACTER and FORM. They rely on clearConfig running first, so that no
 * file or directory is left over from an earlier case.
 */
package com.belnerel.hirudegarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each case constructs the mod as Forge does, in the game folder target/test-game.
final class HirudegarnModTest {

    /**
     * These paths are relative, so every case reads and writes under the folder the tests run in.
     */
    private static final Path RACE = Paths.get("config", "dragonminez", "races", "konatsuseijin");
    private static final Path CHARACTER = RACE.resolve("character.json");
    private static final Path FORM = RACE.resolve("forms").resolve("hirudegarn.json");

    @BeforeEach
    void clearConfig() throws IOException {
        if (Files.exists(Paths.get("config"))) {
            try (Stream<Path> paths = Files.walk(Paths.get("config"))) {
                // Reverse order puts children before their parents, for example config/dragonminez
                // before config, so each directory is already empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    // The form file is written on every start, and no character.json is made.
    @Test
    void formFileIsWrittenAgainOnEveryStart() throws IOException {
        new HirudegarnMod();
        String written = Files.readString(FORM);
        assertTrue(parse(written).getAsJsonObject("forms").has("hirudegarn"));
        // Overwriting the file means the equality check below only holds if the second
        // construction writes the file again.
        Files.writeString(FORM, "{}");
        new HirudegarnMod();
        assertEquals(written, Files.readString(FORM));
        assertFalse(Files.exists(CHARACTER));
    }

    // A missing block goes before the last '}', with a comma only where one is needed.
    @Test
    void missingBlockIsAddedWithTheRightComma() throws IOException {
        // An object with no keys needs no comma before the added block.
        assertEquals("[500000]", superforms(parse(install("{}"))));
        // The first input already ends in a comma and the second does not; strict parsing rejects
        // a doubled comma or a missing one.
        for (String json : new String[] { "{\"race\": \"konatsu\",}", "{\"race\": \"konatsu\"}" }) {
            JsonObject root = parse(install(json));
            assertEquals("[500000]", superforms(root), json);
            assertEquals("konatsu", root.get("race").getAsString(), json);
        }
    }

    @Test
    void blockWithoutSuperformsGetsTheEntry() throws IOException {
        JsonObject root = parse(install("{\"formSkillsCosts\": {\"kaioken\": [1000]}}"));
        assertEquals("[500000]", superforms(root));
        assertEquals("[1000]", root.getAsJsonObject("formSkillsCosts").get("kaioken").toString());
        assertEquals("[500000]", superforms(parse(install("{\"formSkillsCosts\": {}}"))));
    }

    @Test
    void existingSuperformsIsReplaced() throws IOException {
        // The old two-step array must be replaced with the single cost, not extended.
        assertEquals("[500000]", superforms(parse(install("{\"formSkillsCosts\": {\"superforms\": [8000, 16000]}}"))));
    }

    @Test
    void fileHoldingTheCostIsNotRewritten() throws IOException {
        Files.createDirectories(RACE);
        Files.writeString(CHARACTER, "{\"formSkillsCosts\": {\"superforms\": [500000]}}");
        // A fixed old timestamp: any rewrite of the file would change it.
        FileTime set = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(CHARACTER, set);
        new HirudegarnMod();
        assertEquals(set, Files.getLastModifiedTime(CHARACTER));
    }

    @Test
    void braceInsideAStringDoesNotEndTheBlock() throws IOException {
        // The '}' inside the key, and the later empty race object, must not be mistaken for the
        // end of the cost block.
        JsonObject costs = parse(install("{\"formSkillsCosts\": {\"odd}name\": [1], \"kaioken\": [2]}, \"race\": {}}"))
            .getAsJsonObject("formSkillsCosts");
        // Insertion order shows that superforms was added at the end of the real block.
        assertEquals(List.of("odd}name", "kaioken", "superforms"), List.copyOf(costs.keySet()));
    }

    @Test
    void textWithNoBraceIsLeftUnchanged() throws IOException {
        // Text without any brace comes back unchanged, yet the form file is still written.
        assertEquals("[1, 2]", install("[1, 2]"));
        assertTrue(Files.exists(FORM));
    }

    // The DragonMinez config manager holds the new form and cost in the same session.
    @Test
    void reloadHoldsTheFormAndTheCost() throws IOException {
        // The starting costs differ, so the config manager can only report 500000 if the mod
        // updated them.
        install("{\"formSkillsCosts\": {\"superforms\": [8000, 16000]}}");
        RaceCharacterConfig race = ConfigManager.getRaceCharacter("konatsuseijin");
        assertEquals(List.of(500000), race.formSkillsCosts.get("superforms"));
        assertTrue(race.forms.contains("hirudegarn"));
    }

    @Test
    void costIsSetInMemoryWithoutCharacterJson() {
        new HirudegarnMod();
        assertEquals(List.of(500000), ConfigManager.getRaceCharacter("konatsuseijin").formSkillsCosts.get("superforms"));
        // The cost lives only in memory here, since no character.json was created.
        assertFalse(Files.exists(CHARACTER));
    }

    // A failure is reported on stderr and the constructor does not throw.
    @Test
    void failureIsReportedOnStderr() throws IOException {
        Files.createDirectories(RACE.getParent());
        // A plain file sits where the race directory should be, so creating the directories fails
        // with a java.nio.file exception.
        Files.writeString(RACE, "");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Autoflush makes sure the message has reached the buffer by the time it is read.
        System.setErr(new PrintStream(err, true));
        try {
            new HirudegarnMod();
        } finally {
            // Restoring stderr in finally keeps later cases printing to the real stream even if
            // the constructor throws.
            System.setErr(stderr);
        }
        assertTrue(err.toString().startsWith("[Hirudegarn] Could not install DMZ form config: java.nio.file."), err.toString());
    }

    private static String install(String characterJson) throws IOException {
        Files.createDirectories(RACE);
        Files.writeString(CHARACTER, characterJson);
        new HirudegarnMod();
        return Files.readString(CHARACTER);
    }

    // Strict parsing, so a stray or missing comma fails the case.
    private static JsonObject parse(String json) throws IOException {
        return new Gson().getAdapter(JsonObject.class).fromJson(json);
    }

    private static String superforms(JsonObject root) {
        // toString gives compact JSON, so a single cost reads "[500000]".
        return root.getAsJsonObject("formSkillsCosts").get("superforms").toString();
    }
}

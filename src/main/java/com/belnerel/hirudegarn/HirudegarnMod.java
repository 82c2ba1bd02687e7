/*
 * On mod construction, writes a fixed "hirudegarn" superform definition into the konatsuseijin
 * race's forms folder under the working directory's config tree. It also patches that race's
 * character.json so its formSkillsCosts gives "superforms" a cost of 500000. The patch is plain
 * string editing: ensureSuperformsCost finds the key, uses matchingBrace to find the end of its
 * object, then replaces, adds or appends the entry. Afterwards the config is reloaded by
 * reflection and the same cost is set on the loaded race object. Failures are printed to stderr
 * rather than thrown.
 */
package com.belnerel.hirudegarn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.common.Mod;

@Mod("hirudegarn")
public final class HirudegarnMod {

    /**
     * Written verbatim on every start, so hand edits to hirudegarn.json are overwritten each
     * launch.
     */
    private static final String FORM_JSON = "{\n" +
        "  \"configVersion\": \"2.1.3\",\n" +
        "  \"groupName\": \"hirudegarn\",\n" +
        "  \"formType\": \"superforms\",\n" +
        "  \"forms\": {\n" +
        "    \"hirudegarn\": {\n" +
        "      \"name\": \"hirudegarn\",\n" +
        "      \"unlockOnSkillLevel\": 1,\n" +
        "      \"formCombo\": \"dragonminez:giant\",\n" +
        "      \"customModel\": \"hirudegarn\",\n" +
        "      \"keepBaseFormHeadBones\": false,\n" +
        "      \"transformationAnimation\": \"transf.generic\",\n" +
        "      \"bodyColor1\": \"#FFFFFF\",\n" +
        "      \"bodyColor2\": \"\",\n" +
        "      \"bodyColor3\": \"\",\n" +
        "      \"extraFormLayer\": \"dragonminez:textures/entity/sagas/saga_hirudegarn.png\",\n" +
        "      \"extraFormColor\": \"#FFFFFF\",\n" +
        "      \"hairType\": \"none\",\n" +
        "      \"forcedHairCode\": \"\",\n" +
        "      \"hairColor\": \"\",\n" +
        "      \"eye1Color\": \"\",\n" +
        "      \"eye2Color\": \"\",\n" +
        "      \"auraType\": \"kakarot\",\n" +
        "      \"auraLayer\": 0,\n" +
        "      \"auraColor\": \"#3F4B59\",\n" +
        "      \"extraAuraLayer\": -1,\n" +
        "      \"extraAuraColor\": \"#FFFFFF\",\n" +
        "      \"extraAuraType\": \"kakarot\",\n" +
        "      \"hasLightnings\": false,\n" +
        "      \"lightningColor\": \"\",\n" +
        "      \"tintColor\": \"#FFFFFF\",\n" +
        "      \"tintIntensity\": 0.0,\n" +
        "      \"modelScaling\": [3.6, 3.6, 3.6],\n" +
        "      \"strMultiplier\": 2.5,\n" +
        "      \"skpMultiplier\": 2.5,\n" +
        "      \"stmMultiplier\": 1.0,\n" +
        "      \"defMultiplier\": 10.0,\n" +
        "      \"vitMultiplier\": 7.0,\n" +
        "      \"pwrMultiplier\": 2.5,\n" +
        "      \"eneMultiplier\": 1.0,\n" +
        "      \"speedMultiplier\": 0.8,\n" +
        "      \"staminaDrainMultiplier\": 1.2,\n" +
        "      \"energyDrain\": 0.05,\n" +
        "      \"staminaDrain\": 0.0,\n" +
        "      \"healthDrain\": 0.0,\n" +
        "      \"attackSpeed\": 0.75,\n" +
        "      \"maxMastery\": 100.0,\n" +
        "      \"masteryPerHitDealt\": 0.04,\n" +
        "      \"masteryPerHitReceived\": 0.04,\n" +
        "      \"passiveMasteryEveryFiveSeconds\": 0.006,\n" +
        "      \"maxCostMultiplier\": 0.75,\n" +
        "      \"maxStatsMultiplier\": 1.5,\n" +
        "      \"formRequisite\": \"\",\n" +
        "      \"formRequisiteType\": \"all\",\n" +
        "      \"unlockOnMastery\": 0.0,\n" +
        "      \"stackOnMastery\": 25.0,\n" +
        "      \"instantTransformOnMastery\": 40.0,\n" +
        "      \"allowFreeTransformOnMastery\": 0.0,\n" +
        "      \"formStackable\": false,\n" +
        "      \"stackDrainMultiplier\": 2.0,\n" +
        "      \"incompatibleWith\": [],\n" +
        "      \"shareMasteryWith\": [],\n" +
        "      \"shareMasteryMultiplier\": 1.0,\n" +
        "      \"outlineShader\": {\n" +
        "        \"enabled\": false,\n" +
        "        \"primaryColor\": \"#7FFFFF\",\n" +
        "        \"secondaryColor\": \"#7FFFFF\",\n" +
        "        \"outlineThickness\": 1.5\n" +
        "      },\n" +
        "      \"triggerItemCosts\": [],\n" +
        "      \"durationItemCosts\": [],\n" +
        "      \"mobEffects\": []\n" +
        "    }\n" +
        "  }\n" +
        "}\n";

    public HirudegarnMod() {
        installConfiguration();
    }

    private static void installConfiguration() {
        try {
            Path raceDir = Paths.get("config", "dragonminez", "races", "konatsuseijin");
            Path formsDir = raceDir.resolve("forms");
            // Also creates raceDir as a parent, and does nothing when both folders already exist.
            Files.createDirectories(formsDir);

            Path characterJson = raceDir.resolve("character.json");
            // The cost is patched only into an existing character.json; this method never creates
            // that file.
            if (Files.isRegularFile(characterJson)) {
                String raw = Files.readString(characterJson, StandardCharsets.UTF_8);
                String updated = ensureSuperformsCost(raw);
                // When the entry already reads exactly "\"superforms\": [500000]", the text is
                // unchanged and the file is not rewritten.
                if (!updated.equals(raw)) {
                    Files.writeString(characterJson, updated, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                }
            }

            // Runs after the character patch, so an I/O error while patching jumps to the outer
            // catch and this form file is not written.
            Files.writeString(formsDir.resolve("hirudegarn.json"), FORM_JSON, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // DragonMinez is optional at runtime, so its config manager is reached via reflection
            try {
                Class<?> configManager = Class.forName("com.dragonminez.common.config.ConfigManager");
                // Invoked with a null target because reload is looked up as a static method; if
                // the class is absent, the outer catch skips all reflection silently.
                configManager.getMethod("reload").invoke(null);
                try {
                    // Separate try so that a reload that succeeded is kept even when
                    // getRaceCharacter or the setter does not exist.
                    Object raceCharacter = configManager.getMethod("getRaceCharacter", String.class)
                        .invoke(null, "konatsuseijin");
                    if (raceCharacter != null) {
                        // Passes the same single-element cost as the file patch, so the loaded
                        // config and the file agree without another reload.
                        raceCharacter.getClass().getMethod("setFormSkillTpCosts", String.class, Integer[].class)
                            .invoke(raceCharacter, "superforms", new Integer[] { 500000 });
                    }
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            // Only logs; mod loading continues without the form config.
            System.err.println("[Hirudegarn] Could not install DMZ form config: " + t);
        }
    }

    // Sets the "superforms" entry of "formSkillsCosts" to [500000], adding the block or entry if missing
    private static String ensureSuperformsCost(String json) {
        String key = "\"formSkillsCosts\"";
        int keyIndex = json.indexOf(key);
        if (keyIndex < 0) {
            // With no key present, the block is inserted before the last '}' in the text, taken as
            // the root object's close.
            int last = json.lastIndexOf('}');
            if (last < 0) return json;
            int prev = last - 1;
            while (prev >= 0 && Character.isWhitespace(json.charAt(prev))) prev--;
            // Example: "{\n  \"a\": 1\n}" has '1' before the close, so a comma is added; for "{}"
            // or text ending in ',' none is.
            String comma = prev >= 0 && json.charAt(prev) != '{' && json.charAt(prev) != ',' ? "," : "";
            return json.substring(0, last) + comma + "\n  \"formSkillsCosts\": {\n    \"superforms\": [500000]\n  }\n" + json.substring(last);
        }
        // Assumes the value is an object and takes the first '{' after the key.
        int start = json.indexOf('{', keyIndex + key.length());
        if (start < 0) return json;
        int end = matchingBrace(json, start);
        if (end < 0) return json;
        String block = json.substring(start + 1, end);
        // Matches a "superforms" array with no nested ']'; only the first match in the block is
        // replaced.
        Matcher m = Pattern.compile("\"superforms\"\\s*:\\s*\\[[^\\]]*\\]", Pattern.DOTALL).matcher(block);
        String newBlock;
        if (m.find()) {
            newBlock = m.replaceFirst("\"superforms\": [500000]");
        } else if (block.trim().isEmpty()) {
            newBlock = "\n    \"superforms\": [500000]\n  ";
        } else {
            // Example: block "\n    \"ssj\": [100]\n  " becomes "\n    \"ssj\": [100],\n
            // \"superforms\": [500000]\n  "; stripping trailing space puts the comma straight
            // after the last value.
            String clean = block.stripTrailing();
            String comma = clean.trim().endsWith(",") ? "" : ",";
            newBlock = clean + comma + "\n    \"superforms\": [500000]\n  ";
        }
        // Keeps the opening brace at start and the closing brace at end, changing only what lies
        // between.
        return json.substring(0, start + 1) + newBlock + json.substring(end);
    }

    // Index of the brace closing the one at openIndex, skipping braces inside string literals; -1 if none
    private static int matchingBrace(String text, int openIndex) {
        // The first character is the opening '{', so depth becomes 1 at once and 0 only at its
        // partner.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = openIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                // A backslash marks the next character as escaped, so \" does not end the string.
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') inString = true;
            else if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) return i;
            }
        }
        // Unbalanced braces give -1, and the caller then returns the JSON unchanged.
        return -1;
    }
}

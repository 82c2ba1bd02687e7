// Stand-in for DragonMinez's config manager: it only reads each race's form costs and form names
// from config/dragonminez/races/, the parts of the race configs that this mod touches.
package com.dragonminez.common.config;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ConfigManager {

    private static final Gson GSON = new Gson();
    private static final Map<String, RaceCharacterConfig> RACES = new HashMap<>();

    // Reads every race folder afresh, replacing what an earlier reload held.
    public static void reload() throws IOException {
        RACES.clear();
        try (DirectoryStream<Path> raceDirs = Files.newDirectoryStream(Paths.get("config", "dragonminez", "races"), Files::isDirectory)) {
            for (Path raceDir : raceDirs) {
                RaceCharacterConfig race = new RaceCharacterConfig();
                Path characterJson = raceDir.resolve("character.json");
                JsonObject costs = Files.isRegularFile(characterJson)
                    ? readObject(characterJson).getAsJsonObject("formSkillsCosts") : null;
                if (costs != null) {
                    for (Map.Entry<String, JsonElement> cost : costs.entrySet()) {
                        race.formSkillsCosts.put(cost.getKey(), Arrays.asList(GSON.fromJson(cost.getValue(), Integer[].class)));
                    }
                }
                Path formsDir = raceDir.resolve("forms");
                if (Files.isDirectory(formsDir)) {
                    try (DirectoryStream<Path> formFiles = Files.newDirectoryStream(formsDir, "*.json")) {
                        for (Path formFile : formFiles) {
                            race.forms.addAll(readObject(formFile).getAsJsonObject("forms").keySet());
                        }
                    }
                }
                String name = raceDir.getFileName().toString();
                RACES.put(name, race);
                System.out.println("[DragonMinez stand-in] Loaded race " + name + " with forms " + race.forms
                    + " and costs " + race.formSkillsCosts);
            }
        }
    }

    // The race loaded from the folder of that name, or null where there is none.
    public static RaceCharacterConfig getRaceCharacter(String race) {
        return RACES.get(race);
    }

    private static JsonObject readObject(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}

/*
 * Loads and saves this mod's settings as JSON in the Fabric config directory, and falls back to
 * built-in defaults when needed. loadOrCreate reads an existing file through fromJson, or writes a
 * fresh default file through save and toJson when none exists. toJson and fromJson use the same
 * nested keys ("database", "sync", "behavior"), so a saved file reads back to the same values.
 * There are no setters, so values are fixed once loading finishes and are read only through the
 * getters.
 */
package com.example.sharedinventory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MODの設定を管理するクラス。
 * 初回起動時に config/shared-inventory.json を自動生成します。
 *
 * ■ 設定ファイルの場所
 *   {サーバーフォルダ}/config/shared-inventory.json
 *
 * ■ 設定項目の説明
 *   database.host     ... PostgreSQLサーバーのIPアドレスまたはホスト名
 *   database.port     ... PostgreSQLのポート番号（通常5432）
 *   database.name     ... データベース名
 *   database.user     ... PostgreSQLのユーザー名
 *   database.password ... PostgreSQLのパスワード
 */
public class SharedInventoryConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("shared-inventory");
    /**
     * Pretty printing keeps the generated file readable for hand editing; only save uses this
     * instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ===== データベース接続設定 =====
    private String dbHost = "localhost";
    private int dbPort = 5432;
    private String dbName = "sharedinventory";
    private String dbUser = "postgres";
    private String dbPassword = "password";

    // ===== 同期設定（true: 同期する / false: 同期しない） =====
    private boolean syncInventory = true;   // インベントリ（ホットバー含む）
    private boolean syncEnderChest = true;  // エンダーチェスト
    private boolean syncExperience = true;  // 経験値レベル・経験値

    // ===== 動作設定 =====
    /** 定期自動保存の間隔（tick単位、200 = 10秒） */
    private int saveIntervalTicks = 200;

    /**
     * 設定ファイルを読み込みます。ファイルが存在しない場合はデフォルト値で生成します。
     */
    public static SharedInventoryConfig loadOrCreate() {
        Path configPath = getConfigPath();
        // Starts as a default instance so every failure path below still returns usable values.
        SharedInventoryConfig config = new SharedInventoryConfig();

        // An existing but unreadable file is never overwritten, because save is only called in the
        // else branch.
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                // getAsJsonObject throws if the top level is not a JSON object, for example an
                // array; the catch below handles it.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                config = fromJson(json);
                LOGGER.info("[SharedInventory] コンフィグを読み込みました: {}", configPath);
            } catch (Exception e) {
                // Catching Exception also covers type errors thrown inside fromJson, so one bad
                // value discards the whole file and every key reverts to its default, including
                // keys that parsed correctly.
                LOGGER.warn("[SharedInventory] コンフィグの読み込みに失敗しました。デフォルト値を使用します。", e);
            }
        } else {
            LOGGER.info("[SharedInventory] コンフィグファイルが見つかりません。デフォルト設定で生成します: {}", configPath);
            // If this save fails, the error is only logged and the defaults are still returned.
            config.save();
        }

        return config;
    }

    /**
     * 設定ファイルに現在の設定値を保存します。
     */
    public void save() {
        Path configPath = getConfigPath();
        try {
            // Needed on first run when the config directory may not exist yet; an existing
            // directory is left as is.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                GSON.toJson(toJson(), writer);
            }
            LOGGER.info("[SharedInventory] コンフィグを保存しました: {}", configPath);
        } catch (IOException e) {
            // Only logged, not rethrown, so callers cannot tell whether the file was written.
            LOGGER.error("[SharedInventory] コンフィグの保存に失敗しました", e);
        }
    }

    private static Path getConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("shared-inventory.json");
    }

    private JsonObject toJson() {
        JsonObject obj = new JsonObject();

        JsonObject db = new JsonObject();
        db.addProperty("host", dbHost);
        db.addProperty("port", dbPort);
        db.addProperty("name", dbName);
        db.addProperty("user", dbUser);
        db.addProperty("password", dbPassword);
        obj.add("database", db);

        JsonObject sync = new JsonObject();
        sync.addProperty("inventory", syncInventory);
        sync.addProperty("ender_chest", syncEnderChest);
        sync.addProperty("experience", syncExperience);
        obj.add("sync", sync);

        JsonObject behavior = new JsonObject();
        behavior.addProperty("save_interval_ticks", saveIntervalTicks);
        obj.add("behavior", behavior);

        // fromJson never reads "_comment"; it is rewritten with the same text on every save.
        obj.addProperty("_comment", "database.hostにPostgreSQLサーバーのIPを入力してください。別PCのサーバーも同じhost/user/passwordに設定すれば共有されます。");

        return obj;
    }

    private static SharedInventoryConfig fromJson(JsonObject obj) {
        SharedInventoryConfig config = new SharedInventoryConfig();

        if (obj.has("database")) {
            // Throws ClassCastException when "database" exists but is not an object, which sends
            // loadOrCreate to its defaults.
            JsonObject db = obj.getAsJsonObject("database");
            if (db.has("host")) config.dbHost = db.get("host").getAsString();
            // A non-numeric port such as "abc" throws NumberFormatException here, which also makes
            // loadOrCreate fall back to defaults.
            if (db.has("port")) config.dbPort = db.get("port").getAsInt();
            if (db.has("name")) config.dbName = db.get("name").getAsString();
            if (db.has("user")) config.dbUser = db.get("user").getAsString();
            if (db.has("password")) config.dbPassword = db.get("password").getAsString();
        }
        if (obj.has("sync")) {
            JsonObject sync = obj.getAsJsonObject("sync");
            if (sync.has("inventory")) config.syncInventory = sync.get("inventory").getAsBoolean();
            if (sync.has("ender_chest")) config.syncEnderChest = sync.get("ender_chest").getAsBoolean();
            if (sync.has("experience")) config.syncExperience = sync.get("experience").getAsBoolean();
        }
        if (obj.has("behavior")) {
            JsonObject behavior = obj.getAsJsonObject("behavior");
            // The value is taken as written, with no range check.
            if (behavior.has("save_interval_ticks"))
                config.saveIntervalTicks = behavior.get("save_interval_ticks").getAsInt();
        }
        return config;
    }

    // ===== Getters =====
    public String getDbHost() { return dbHost; }
    public int getDbPort() { return dbPort; }
    public String getDbName() { return dbName; }
    public String getDbUser() { return dbUser; }
    public String getDbPassword() { return dbPassword; }
    public boolean isSyncInventory() { return syncInventory; }
    public boolean isSyncEnderChest() { return syncEnderChest; }
    public boolean isSyncExperience() { return syncExperience; }
    /**
     * Counted in server ticks; at 20 ticks per second, 200 is 10 seconds.
     */
    public int getSaveIntervalTicks() { return saveIntervalTicks; }
}

/*
 * Signs a player in with a Microsoft account and keeps the resulting logins in a JSON file.
 * interactive runs a browser sign-in with PKCE, catching the redirect on a loopback listener.
 * restore trades the active account's saved refresh token for new tokens. Both hand the Microsoft
 * token reply to finish, which chains Xbox Live, XSTS and Minecraft services requests, saves the
 * account through save and store, and returns a session. Reads and writes of the file go through
 * static synchronized methods, so they share the class lock, and the volatile cancel flag lets
 * another thread stop a waiting interactive sign-in.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MsAuth {

    /* The Azure application id used for sign-in; an empty id disables it. */
    static final String CLIENT_ID = "YOUR_AZURE_CLIENT_ID";

    /**
     * restore and interactive check this first; when it is false, restore returns null and
     * interactive throws NotApproved.
     */
    static boolean enabled() {
        return !CLIENT_ID.isEmpty();
    }

    /**
     * Thrown by interactive when sign-in is off, and by finish when Minecraft services answer 403;
     * in that case the account has already been saved if a refresh token came back.
     */
    static final class NotApproved extends IOException {
        NotApproved() { super("not approved"); }
    }

    /** Thrown when sign-in fails. The message is already phrased for the
     * user. */
    static final class AuthError extends IOException {
        /**
         * interactive catches this type on its own and rethrows it, so the message reaches the
         * caller instead of being treated as a dropped connection.
         */
        AuthError(String message) { super(message); }
    }

    /** Thrown when an interactive sign-in is cancelled. */
    static final class Cancelled extends IOException {
        /**
         * Thrown only from the wait loop in interactive, once it sees the cancel flag.
         */
        Cancelled() { super("sign-in cancelled"); }
    }

    /** Set to stop an interactive sign-in that is waiting. */
    static volatile boolean cancel;

    /**
     * Base of the OAuth 2.0 endpoints; "authorize" and "token" are appended to it.
     */
    static final String AUTHORITY =
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    /**
     * offline_access asks for a refresh token, and an account is saved only when one comes back;
     * encode turns the space into a plus.
     */
    static final String SCOPE = "XboxLive.signin offline_access";

    /* ===== Saved account ===== */

    /** A saved Microsoft login.*/
    static final class Account {
        /**
         * The key that save, setActive and signOut match on; finish sets it to the Xbox user hash,
         * and a top-level entry without an id gets "legacy".
         */
        String id;
        String name;
        String uuid;
        String gamertag;
        /**
         * Long-lived refresh token that restore posts for new tokens; accounts drops array entries
         * that lack one.
         */
        String refresh;
    }

    /**
     * Always returns the file in the default game directory. If the current game directory is a
     * different place and still holds the file, that copy is moved over first; any I/O failure is
     * ignored and leaves both files as they were at that point.
     */
    static synchronized File accountFile() {
        File file = new File(TarkraftLauncher.defaultGameDir(), "tarkraft_account.json");

        /* Move a file left in the game directory to the default place. */
        File old = new File(TarkraftLauncher.gameDir, "tarkraft_account.json");
        if (!TarkraftLauncher.sameDir(old.getParentFile(), file.getParentFile())
                && old.isFile()) {
            try {
                // Copies only when the default file is missing or older, so a newer default file
                // is never overwritten; COPY_ATTRIBUTES keeps the modification time for later
                // comparisons.
                if (!file.isFile() || old.lastModified() > file.lastModified()) {
                    file.getParentFile().mkdirs();
                    Files.copy(old.toPath(), file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
                // Runs whether or not the copy happened, so a stale stray file is discarded as
                // well; it is skipped if the copy threw.
                Files.delete(old.toPath());
            } catch (IOException ignored) {
            }
        }
        return file;
    }

    /** Every saved Microsoft login. */
    static synchronized List<Account> accounts() {
        List<Account> result = new ArrayList<Account>();
        // Any read or parse failure returns whatever entries were collected so far, so callers get
        // a list, possibly empty, and never an exception.
        try {
            if (!accountFile().exists()) return result;
            Map<String, Object> json = TarkraftLauncher.obj(
                    TarkraftLauncher.Json.parse(TarkraftLauncher.read(accountFile())));
            if (json == null) return result;

            /* Pick up a single account stored at the top level. */
            if (json.containsKey("refresh")) result.add(account(json, "legacy"));
            // Entries from the accounts array are kept only when they carry both an id and a
            // refresh token.
            for (Object value : TarkraftLauncher.arr(json.get("accounts"))) {
                Account account = account(TarkraftLauncher.obj(value), null);
                if (account != null && account.id != null && account.refresh != null)
                    result.add(account);
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Copies the five string fields from one JSON object, with defaultId filling id only when the
     * object has none; returns null for a null object, which accounts then skips.
     */
    private static Account account(Map<String, Object> json, String defaultId) {
        if (json == null) return null;
        Account account = new Account();
        account.id = TarkraftLauncher.str(json, "id");
        if (account.id == null) account.id = defaultId;
        account.name = TarkraftLauncher.str(json, "name");
        account.uuid = TarkraftLauncher.str(json, "uuid");
        account.gamertag = TarkraftLauncher.str(json, "gamertag");
        account.refresh = TarkraftLauncher.str(json, "refresh");
        return account;
    }
    /**
     * Returns the stored "active" value whenever the file has one, even if no saved account has
     * that id; active deals with such a mismatch.
     */
    static synchronized String activeId() {
        try {
            Map<String, Object> json = TarkraftLauncher.obj(
                    TarkraftLauncher.Json.parse(TarkraftLauncher.read(accountFile())));
            String active = TarkraftLauncher.str(json, "active");
            if (active != null) return active;
        } catch (Throwable ignored) {
        }

        /* Without a recorded choice the first saved account is active. */
        List<Account> accounts = accounts();
        // Reached when the file is missing or unreadable, or when it has no "active" key.
        return accounts.isEmpty() ? null : accounts.get(0).id;
    }

    /** The Microsoft login used for the next launch, or null if none is
     * saved.*/
    static Account active() {
        // When the recorded id matches no saved account, the first account is used; the result is
        // null only when nothing is saved.
        String id = activeId();
        List<Account> accounts = accounts();
        for (Account account : accounts) if (account.id.equals(id)) return account;
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * Prefers the Minecraft name, then the gamer tag, then a 1-based position in the saved list:
     * the third account with neither name is shown as "Account 3". If the id is not found, the
     * number stays 1.
     */
    static String label(Account account) {
        if (account == null) return null;
        if (account.name != null) return account.name;
        if (account.gamertag != null) return account.gamertag;
        List<Account> accounts = accounts();
        int number = 1;
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).id.equals(account.id)) number = i + 1;
        }
        return TarkraftLauncher.F("Account {0}", number);
    }

    /** The name of the active Microsoft login, or null if none is saved.*/
    static String savedName() {
        return label(active());
    }

    /** Use another saved Microsoft login for future launches.*/
    static synchronized void setActive(String id) throws IOException {
        // Rewrites the file with the same list and a new active id, without checking that the id
        // is saved; active then falls back to the first account.
        store(accounts(), id);
    }

    /** Forget one Microsoft login.*/
    static synchronized void signOut(String id) {
        try {
            List<Account> accounts = accounts();
            // A null id means the active account; store failures are swallowed by the catch below.
            final String remove = id != null ? id : activeId();
            accounts.removeIf(account -> account.id.equals(remove));

            // Removing the last account deletes the file instead of writing an empty list.
            if (accounts.isEmpty()) {
                accountFile().delete();
                return;
            }

            // The file has not been rewritten yet, so this is the old choice: if the removed
            // account was active, the first remaining one takes over, otherwise the choice stays.
            String active = activeId();
            if (remove.equals(active)) active = accounts.get(0).id;
            store(accounts, active);
        } catch (IOException ignored) {
        }
    }

    /**
     * Forgets the active account.
     */
    static void signOut() {
        signOut(null);
    }

    /** Store an account and make it active, while any other Microsoft login
     * remains available.*/
    static synchronized void save(String replaceId, Account account) throws IOException {
        // The new account takes the slot of the first entry matching its own id or replaceId, so
        // list order and label numbers stay stable. Example: with [A,B,C], replaceId B and new id
        // D, place is 1, B is removed and D goes in at 1, giving [A,D,C].
        List<Account> accounts = accounts();
        int place = -1;
        for (int i = 0; i < accounts.size(); i++) {
            String id = accounts.get(i).id;
            if ((id.equals(account.id) || id.equals(replaceId)) && place < 0)
                place = i;
        }

        Account old = place >= 0 ? accounts.get(place) : null;
        if (old != null) {
            // Fields left null are inherited from the replaced entry; this happens when finish
            // saves after a 403 with no name or uuid yet.
            if (account.name == null) account.name = old.name;
            if (account.uuid == null) account.uuid = old.uuid;
            if (account.gamertag == null) account.gamertag = old.gamertag;
        }
        // Removes every match, so duplicate entries collapse into the one new account.
        accounts.removeIf(item -> item.id.equals(account.id) || item.id.equals(replaceId));

        // Since place is the first match and only entries from there on are removed, place never
        // exceeds the new size; with no match the account is appended.
        if (place >= 0 && place <= accounts.size()) accounts.add(place, account);
        else accounts.add(account);
        store(accounts, account.id);
    }

    /**
     * Writes every account, refresh token included, under "accounts" next to the "active" id,
     * always replacing the whole file; the parent directory is created first.
     */
    private static void store(List<Account> accounts, String active) throws IOException {
        List<Object> values = new ArrayList<Object>();
        for (Account account : accounts) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("id", account.id);
            item.put("name", account.name);
            item.put("uuid", account.uuid);
            item.put("gamertag", account.gamertag);
            item.put("refresh", account.refresh);
            values.add(item);
        }

        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("active", active);
        data.put("accounts", values);
        File file = accountFile();
        file.getParentFile().mkdirs();
        TarkraftLauncher.write(file, TarkraftLauncher.Json.write(data));
        try {
            /* The refresh token is a long-lived credential. Keep the file
             * private to the owner. */
            file.setReadable(false, false);
            file.setWritable(false, false);
            // Read and write are cleared for everyone before being granted to the owner only; the
            // owner-only calls alone would leave other users' bits as they were. Results are
            // ignored, so where these permissions are unsupported the file keeps its defaults.
            file.setReadable(true, true);
            file.setWritable(true, true);
        } catch (Throwable ignored) {
        }
    }

    /* ===== Sign-in ===== */

    /** Renew the saved login if there is one.*/
    static GameFiles.Session restore() throws IOException {
        // Returns null rather than failing when sign-in is off, nothing is saved, or Microsoft
        // refuses the refresh token with 400 or 401; other non-200 answers throw.
        if (!enabled()) return null;
        Account saved = active();
        if (saved == null || saved.refresh == null) return null;

        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("client_id", CLIENT_ID);
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", saved.refresh);
        form.put("scope", SCOPE);

        Reply reply = post(AUTHORITY + "token", encode(form), "application/x-www-form-urlencoded", null);
        if (reply.code == 400 || reply.code == 401) return null; /* token revoked or expired */
        if (reply.code != 200) throw new IOException("Microsoft sign-in answered " + reply.code);
        // The saved id as replaceId makes finish overwrite that entry with the refresh token from
        // this reply; if the reply has none, nothing is saved.
        return finish(reply.json(), saved.id);
    }

    /** Sign in through the player's browser and wait for them to do so.
     * The launcher listens on the loopback address and Microsoft redirects
     * there. */
    static GameFiles.Session interactive() throws IOException {
        if (!enabled()) throw new NotApproved();

        // Reset here so a cancel left from an earlier attempt does not end this one at once.
        cancel = false;
        SecureRandom random = new SecureRandom();
        // 48 random bytes give a 64-character base64url verifier, inside PKCE's 43-to-128 range;
        // the challenge below is the unpadded base64url SHA-256 of its ASCII bytes, as S256
        // requires.
        byte[] verifierBytes = new byte[48];
        random.nextBytes(verifierBytes);
        String verifier = b64(verifierBytes);
        // The state value ties the redirect to this attempt; a request without it and without an
        // error is answered with 404.
        byte[] stateBytes = new byte[18];
        random.nextBytes(stateBytes);
        String state = b64(stateBytes);
        String challenge;
        try {
            challenge = b64(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }

        // Port 0 lets the system pick a free port, bound to the IPv4 loopback with a backlog of 4;
        // try-with-resources closes it on success, error and cancel alike.
        try (ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(1000); /* so the wait below can notice a cancellation */
            // The token request below must send this exact redirect string again.
            String redirect = "http://localhost:" + server.getLocalPort();

            Map<String, String> query = new LinkedHashMap<String, String>();
            query.put("client_id", CLIENT_ID);
            query.put("response_type", "code");
            query.put("redirect_uri", redirect);
            query.put("response_mode", "query");
            query.put("scope", SCOPE);
            query.put("state", state);
            query.put("code_challenge", challenge);
            query.put("code_challenge_method", "S256");
            // Makes the account picker appear even when the browser already has a signed-in
            // account.
            query.put("prompt", "select_account");

            TarkraftLauncher.browse(AUTHORITY + "authorize?" + encode(query));

            /* Wait for the redirect, but not forever; unrelated requests are
             * answered with 404 and the wait goes on. */
            Map<String, String> result = null;
            String code = null;
            // Five minutes in all; because accept times out every second, the cancel flag and the
            // deadline are each checked about once a second.
            long deadline = System.currentTimeMillis() + 5 * 60 * 1000L;
            while (code == null) {
                if (cancel) throw new Cancelled();
                if (System.currentTimeMillis() > deadline)
                    throw new AuthError(TarkraftLauncher.T("Sign-in was not completed."));
                Socket accepted;
                try {
                    accepted = server.accept();
                } catch (SocketTimeoutException timeout) {
                    continue;
                }
                try (Socket client = accepted) {
                    // A client that connects but sends nothing times out after five seconds and
                    // falls into the IOException branch, so it cannot stall the loop.
                    client.setSoTimeout(5000);
                    result = readRequest(client.getInputStream());
                    // A request counts as the redirect only with the matching state and a code,
                    // while an error parameter ends the sign-in whatever its state.
                    boolean ours = result != null
                            && state.equals(result.get("state")) && result.get("code") != null;
                    boolean error = result != null && result.get("error") != null;
                    if (result == null || (!ours && !error)) {
                        respond(client.getOutputStream(), 404, "Not found");
                        continue;
                    }

                    respond(client.getOutputStream(), 200, ours
                            ? TarkraftLauncher.T("You are signed in. You can close this tab and go back to the launcher.")
                            : TarkraftLauncher.T("Sign-in was not completed."));
                    // The browser has already been shown the failure page when this throws.
                    if (error) throw new AuthError(TarkraftLauncher.T("Sign-in was not completed."));
                    code = result.get("code");
                } catch (AuthError fatal) {
                    throw fatal; /* a decision, not a dropped connection */
                } catch (IOException dropped) {
                    /* A dropped connection; keep waiting for the redirect. */
                }
            }

            Map<String, String> form = new LinkedHashMap<String, String>();
            form.put("client_id", CLIENT_ID);
            form.put("grant_type", "authorization_code");
            form.put("code", code);
            form.put("redirect_uri", redirect);
            // The verifier and the identical redirect_uri tie this token request to the authorize
            // request that started the flow.
            form.put("code_verifier", verifier);
            form.put("scope", SCOPE);

            Reply reply = post(AUTHORITY + "token", encode(form), "application/x-www-form-urlencoded", null);
            if (reply.code != 200) throw new IOException("Microsoft sign-in answered " + reply.code);
            // A null replaceId still replaces an existing entry when the user hash matches,
            // because save also matches on the new account's id.
            return finish(reply.json(), null);
        }
    }

    /** Continue from a Microsoft token reply to the Minecraft token. replaceId
     * names the sign-in to update; null adds a new sign-in.*/
    static GameFiles.Session finish(Map<String, Object> tokens, String replaceId) throws IOException {
        // Each step needs the token from the one before: Microsoft token to Xbox Live user token,
        // then XSTS token for Minecraft services, then Minecraft login, then profile. Only the
        // profile step yields the name and UUID for the session.
        String msToken = TarkraftLauncher.str(tokens, "access_token");
        String refresh = TarkraftLauncher.str(tokens, "refresh_token");
        if (msToken == null) throw new IOException("Microsoft sign-in returned no token");

        /* Xbox Live */
        Map<String, String> credentials = new LinkedHashMap<String, String>();
        credentials.put("AuthMethod", "RPS");
        credentials.put("SiteName", "user.auth.xboxlive.com");
        // The Microsoft access token is sent as the RPS ticket with a "d=" prefix.
        credentials.put("RpsTicket", "d=" + msToken);
        Map<String, Object> xbl = new LinkedHashMap<String, Object>();
        xbl.put("Properties", credentials);
        xbl.put("RelyingParty", "http://auth.xboxlive.com");
        xbl.put("TokenType", "JWT");

        Reply reply = post("https://user.auth.xboxlive.com/user/authenticate", TarkraftLauncher.Json.write(xbl),
                "application/json", null);
        if (reply.code != 200) throw new IOException("Xbox Live answered " + reply.code);
        String xblToken = TarkraftLauncher.str(reply.json(), "Token");

        /* XSTS for Minecraft services; a 401 carries the reason in XErr. */
        List<Object> xblTokens = new ArrayList<Object>();
        xblTokens.add(xblToken);
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("SandboxId", "RETAIL");
        properties.put("UserTokens", xblTokens);
        Map<String, Object> xsts = new LinkedHashMap<String, Object>();
        xsts.put("Properties", properties);
        xsts.put("RelyingParty", "rp://api.minecraftservices.com/");
        xsts.put("TokenType", "JWT");

        Reply answer = post("https://xsts.auth.xboxlive.com/xsts/authorize", TarkraftLauncher.Json.write(xsts),
                "application/json", null);
        // Known XErr codes become specific user messages; any other code, or none, gives a generic
        // message with the code or "none" appended.
        if (answer.code == 401) {
            String xerr = null;
            // Any failure while reading the body leaves xerr null, which leads to the generic
            // message.
            try {
                xerr = TarkraftLauncher.str(answer.json(), "XErr");
            } catch (Exception ignored) {
            }

            if ("2148916233".equals(xerr))
                throw new AuthError(TarkraftLauncher.T("This Microsoft account has no Xbox profile yet. Sign in at xbox.com once, then try again."));
            if ("2148916238".equals(xerr))
                throw new AuthError(TarkraftLauncher.T("This is a child account. An adult must add it to a Microsoft family before it can play."));
            if ("2148916235".equals(xerr))
                throw new AuthError(TarkraftLauncher.T("Xbox Live is not available in this account's country.") + " (XErr " + xerr + ")");
            if ("2148916227".equals(xerr))
                throw new AuthError(TarkraftLauncher.T("Xbox Live has banned this account.") + " (XErr " + xerr + ")");
            if ("2148916236".equals(xerr) || "2148916237".equals(xerr))
                throw new AuthError(TarkraftLauncher.T("This account needs adult verification on xbox.com before it can play.") + " (XErr " + xerr + ")");
            throw new AuthError(TarkraftLauncher.T("Xbox Live did not accept this account.") + " (XErr " + (xerr == null ? "none" : xerr) + ")");
        }
        if (answer.code != 200) throw new IOException("Xbox Live answered " + answer.code);

        Map<String, Object> payload = answer.json();

        String xsToken = TarkraftLauncher.str(payload, "Token");
        String userHash = null;
        // If there are several xui claims, the uhs of the last one is used.
        for (Object claim : TarkraftLauncher.arr(TarkraftLauncher.get(
                TarkraftLauncher.obj(payload.get("DisplayClaims")), "xui")))
            userHash = TarkraftLauncher.str(TarkraftLauncher.obj(claim), "uhs");
        if (xsToken == null || userHash == null)
            throw new IOException("Xbox Live returned an unexpected answer");

        // Built before the Minecraft login so it can be saved even when that login answers 403;
        // its id, the user hash, decides which entry save replaces.
        Account saved = new Account();
        saved.id = userHash;
        saved.refresh = refresh;
        saved.gamertag = gamertag(xblToken);

        /* Minecraft services */
        Map<String, Object> identity = new LinkedHashMap<String, Object>();
        // Combines the user hash and the XSTS token as "XBL3.0 x=<uhs>;<token>".
        identity.put("identityToken", "XBL3.0 x=" + userHash + ";" + xsToken);
        Reply login = post("https://api.minecraftservices.com/authentication/login_with_xbox",
                TarkraftLauncher.Json.write(identity), "application/json", null);
        if (login.code == 403) {
            /* Keep the working login, even if this sign-in is not approved yet. */
            if (refresh != null) save(replaceId, saved);
            throw new NotApproved();
        }
        if (login.code != 200) throw new IOException("Minecraft services answered " + login.code);
        String mcToken = TarkraftLauncher.str(login.json(), "access_token");
        if (mcToken == null) throw new IOException("Minecraft services returned no token");

        Reply profile = get("https://api.minecraftservices.com/minecraft/profile", mcToken);
        // With no profile, a second request to the entitlements store picks the message by looking
        // for game_minecraft anywhere in the raw reply text.
        if (profile.code == 404) {
            Reply store = get("https://api.minecraftservices.com/entitlements/mcstore", mcToken);
            boolean owns = store.code == 200 && store.text.contains("game_minecraft");
            throw new AuthError(owns
                    ? TarkraftLauncher.T("This account owns Minecraft but has no player name yet. Open minecraft.net, choose a name, then try again.")
                    : TarkraftLauncher.T("This Microsoft account does not own Minecraft: Java Edition."));
        }
        if (profile.code != 200) throw new IOException("Minecraft services answered " + profile.code);
        Map<String, Object> who = profile.json();
        String username = TarkraftLauncher.str(who, "name");
        String uuid = TarkraftLauncher.str(who, "id");
        if (username == null || uuid == null) throw new IOException("Minecraft services returned no profile");

        saved.name = username;
        saved.uuid = uuid;
        // Saved only when Microsoft returned a refresh token; the session is returned either way.
        if (refresh != null) save(replaceId, saved);
        return new GameFiles.Session(username, uuid, mcToken, "");
    }

    /** The player's gamer tag, or null if it cannot be fetched. */
    static String gamertag(String xblToken) {
        // Asks XSTS a second time with the xboxlive.com relying party, whose xui claims carry gtg,
        // and returns the first non-empty tag. A non-200 answer or any failure gives null, so a
        // missing gamer tag never fails the sign-in.
        try {
            List<Object> xblTokens = new ArrayList<Object>();
            xblTokens.add(xblToken);
            Map<String, Object> properties = new LinkedHashMap<String, Object>();
            properties.put("SandboxId", "RETAIL");
            properties.put("UserTokens", xblTokens);
            Map<String, Object> xsts = new LinkedHashMap<String, Object>();
            xsts.put("Properties", properties);
            xsts.put("RelyingParty", "http://xboxlive.com");
            xsts.put("TokenType", "JWT");

            Reply reply = post("https://xsts.auth.xboxlive.com/xsts/authorize",
                    TarkraftLauncher.Json.write(xsts), "application/json", null);
            if (reply.code != 200) return null;
            Map<String, Object> payload = reply.json();
            for (Object claim : TarkraftLauncher.arr(TarkraftLauncher.get(
                    TarkraftLauncher.obj(payload.get("DisplayClaims")), "xui"))) {
                String tag = TarkraftLauncher.str(TarkraftLauncher.obj(claim), "gtg");
                if (tag != null && !tag.isEmpty()) return tag;
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /* ===== HTTP ===== */

    static final class Reply {
        /**
         * HTTP status from getResponseCode; callers branch on it before reading the body.
         */
        int code;
        /**
         * Stays empty when the server sent no body.
         */
        String text = "";

        /**
         * Never returns null and does not throw on malformed JSON: a body that is not a JSON
         * object, or cannot be parsed, gives an empty map.
         */
        Map<String, Object> json() throws IOException {
            try {
                Map<String, Object> value = TarkraftLauncher.obj(TarkraftLauncher.Json.parse(text));
                return value != null ? value : new LinkedHashMap<String, Object>();
            } catch (RuntimeException broken) {
                return new LinkedHashMap<String, Object>();
            }
        }
    }

    /**
     * Sends the body as UTF-8 and adds an Authorization header only when bearer is non-null; read
     * then takes the status and body.
     */
    static Reply post(String url, String body, String contentType, String bearer) throws IOException {
        HttpURLConnection connection = TarkraftLauncher.open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Accept", "application/json");
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }

        return read(connection);
    }

    /**
     * Always sends a bearer header; both calls in finish pass the Minecraft access token.
     */
    static Reply get(String url, String bearer) throws IOException {
        HttpURLConnection connection = TarkraftLauncher.open(url);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        return read(connection);
    }

    static Reply read(HttpURLConnection connection) throws IOException {
        Reply reply = new Reply();
        reply.code = connection.getResponseCode();
        // For status 400 and up the body comes from the error stream, which may be null, so failed
        // replies can still be parsed by json.
        InputStream in = reply.code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in != null) {
            try (InputStream stream = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] part = new byte[8192];
                int read;
                // Stops once 4 MiB are collected; the last chunk can go up to 8 KiB past that.
                while ((read = stream.read(part)) > 0 && bytes.size() < 4 * 1024 * 1024) {
                    bytes.write(part, 0, read);
                }
                reply.text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        connection.disconnect();
        return reply;
    }

    /* ===== Helpers ===== */

    static String b64(byte[] bytes) {
        // URL-safe alphabet without padding, as PKCE needs; a 32-byte SHA-256 digest becomes 43
        // characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Joins key=value pairs in map iteration order, which is insertion order for the
     * LinkedHashMaps used here; URLEncoder turns spaces into plus, so the scope becomes
     * XboxLive.signin+offline_access.
     */
    static String encode(Map<String, String> form) throws IOException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (result.length() > 0) result.append('&');
            result.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /** Read the request line of one connection and turn its query into a map. */
    static Map<String, String> readRequest(InputStream in) throws IOException {
        // Reads byte by byte up to the first newline or 16 KiB and ignores headers. For "GET
        // /?code=abc&state=xyz HTTP/1.1" it returns {code=abc, state=xyz}; a non-GET or malformed
        // line gives null, and a path without '?' gives an empty map.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n' && line.size() < 16 * 1024) line.write(b);
        String[] parts = new String(line.toByteArray(), StandardCharsets.US_ASCII).trim().split(" ");
        if (parts.length < 2 || !parts[0].equals("GET")) return null;

        Map<String, String> result = new LinkedHashMap<String, String>();
        int question = parts[1].indexOf('?');
        if (question < 0) return result;

        for (String pair : parts[1].substring(question + 1).split("&")) {
            int equals = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped; a repeated name keeps its last
            // value.
            if (equals > 0) {
                result.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }

        return result;
    }

    /** Answer the browser with a small page that it may close again. */
    static void respond(OutputStream out, int status, String text) throws IOException {
        // & and < in the text are escaped before it goes into the page.
        String page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Escape From Tarkraft</title></head>"
                + "<body style=\"background:#14130f;color:#ece6da;font-family:Segoe UI,Helvetica,Arial,sans-serif;"
                + "text-align:center;padding-top:18vh\"><h1 style=\"color:#e0a526\">Escape From Tarkraft</h1>"
                + "<p style=\"font-size:18px\">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        // Any status other than 200 is labelled Not Found, matching the two statuses used;
        // Content-Length is the UTF-8 byte count, and Connection: close matches the socket being
        // closed right after.
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found")
                + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }
}

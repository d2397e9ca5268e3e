/*
 * Decides whether a bearer string is a JWT from a configured OIDC issuer for a given subject, so
 * that it can authenticate a service account. check reads the token's unverified issuer first and
 * skips tokens meant for other issuers. For a match it fetches the issuer's discovery document and
 * JWKS on every call, verifies the signature with an RSA key chosen by key id, and then compares
 * issuer, subject and audience. The record is stored as XML attributes through fromAttributes and
 * writeAttributes, and the whole check depends on a system property.
 */
package nectar.plugins.rbac.sa;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Main;
import hudson.ProxyConfiguration;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import jenkins.model.Jenkins;
import jenkins.util.SystemProperties;

import nectar.plugins.rbac.groups.GroupContainerMixIn;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * Defines an existing OIDC provider to use for authentication.
 * @param id a user-assigned display name
 * @param issuer e.g., {@code https://accounts.google.com}; the OIDC discovery document is fetched relative to it
 * @param subject the subject the token must carry
 * @param audience an exact audience URL accepted by tokens, if not the default URL of the member
 */
@ExportedBean
public record OIDC(
        @Exported String id,
        @Exported(name = "issuer") String issuer,
        @Exported String subject,
        @Exported(skipNull = true) @CheckForNull String audience) implements ServiceAccountAuthenticationConfiguration {

    /**
     * Set to true to enable any use of OIDC at all.
     * @see #check
     */
    public static final String ENABLED_PROP = OIDC.class.getName() + ".enabled";
    /**
     * Matches the compact serialization shape of three dot-separated runs of base64url characters,
     * such as "aaa.bbb.ccc".
     */
    public static final Pattern JWT = Pattern.compile("[A-Za-z0-9=_-]+[.][A-Za-z0-9=_-]+[.][A-Za-z0-9=_-]+");

    private static final Logger LOGGER = Logger.getLogger(OIDC.class.getName());

    public OIDC {
        // Rejects unusable display names by throwing before the record exists, and records loaded
        // through fromAttributes pass through here too.
        Jenkins.checkGoodName(id);
    }

    /**
     * Reads the property on each call and defaults to false, so OIDC stays off until it is
     * explicitly set.
     */
    public static final boolean enabled() {
        return SystemProperties.getBoolean(ENABLED_PROP);
    }

    /**
     * An absent attribute comes back as null; a null audience means check computes the default
     * from the assignee.
     */
    static ServiceAccountAuthenticationConfiguration fromAttributes(HierarchicalStreamReader reader) {
        var id = reader.getAttribute("id");
        var issuer = reader.getAttribute("issuer");
        var subject = reader.getAttribute("subject");
        var audience = reader.getAttribute("audience");
        return new OIDC(id, issuer, subject, audience);
    }

    @Override public @Exported String type() {
        return "oidc";
    }

    @Override public void writeAttributes(HierarchicalStreamWriter writer) {
        writer.addAttribute("id", id);
        writer.addAttribute("issuer", issuer);
        writer.addAttribute("subject", subject);
        // Audience is written only when set, so a round trip through fromAttributes gives null
        // again instead of an empty string.
        if (audience != null) {
            writer.addAttribute("audience", audience);
        }
    }

    /**
     * Mismatches return false, but a malformed, expired or wrongly signed token makes the parser
     * throw instead.
     */
    @Override public boolean check(String password, Supplier<ServiceAccountAssignee> saaS) throws Exception {
        if (!enabled()) {
            LOGGER.warning("disabled");
            return false;
        }
        // Sniffing first avoids fetching keys for tokens meant for another configuration; the keys
        // always come from the configured issuer, not the token's.
        var detectedIssuer = issuerOf(password);
        if (!issuer.equals(detectedIssuer)) {
            LOGGER.fine(() -> "ignoring JWT issued to " + detectedIssuer + " rather than configured " + issuer);
            return false;
        }
        var keys = signingKeys();
        if (keys.isEmpty()) {
            LOGGER.warning("no keys defined");
            return false;
        }
        // Picks the key named by the header's kid, and an unknown kid yields null; without a kid
        // it takes the first key in HashMap order, which is arbitrary when there are several.
        var claims = Jwts.parserBuilder().setSigningKeyResolver(new SigningKeyResolverAdapter() {
            @Override public Key resolveSigningKey(JwsHeader header, Claims claims) {
                var kid = header.getKeyId();
                var key = kid != null ? keys.get(kid) : keys.values().iterator().next();
                LOGGER.fine(() -> "resolved " + (key == null ? "null" : key.getClass().getSimpleName()) + " from " + header);
                return key;
            }
        }).build().parseClaimsJws(password).getBody();
        LOGGER.fine(() -> "validating " + claims);
        // Checked again because the earlier issuer value came from a token whose signature had not
        // yet been verified.
        if (!issuer.equals(claims.getIssuer())) {
            LOGGER.warning("wrong issuer: " + issuer + " vs. " + claims.getIssuer());
            return false;
        }
        if (!subject.equals(claims.getSubject())) {
            LOGGER.warning("wrong subject: " + subject + " vs. " + claims.getSubject());
            return false;
        }
        // The supplier is called only after signature, issuer and subject pass, so the assignee is
        // looked up only for tokens that are otherwise valid.
        var saa = saaS.get();
        var expectedAudience = audience != null ? audience : GroupContainerMixIn.getRootUrl(saa) + saa.getUrl();
        var actualAudienceS = claims.getAudience();
        // a multi-valued audience arrives as a bracketed, comma-separated string
        List<String> actualAudience;
        if (actualAudienceS == null) {
            actualAudience = List.of();
        } else if (actualAudienceS.startsWith("[") && actualAudienceS.endsWith("]")) {
            // For example "[a, b]" becomes ["a", "b"], "[a,b]" splits the same way, and a plain
            // "a" becomes ["a"].
            actualAudience = Arrays.asList(actualAudienceS.substring(1, actualAudienceS.length() - 1).split(", *"));
        } else {
            actualAudience = List.of(actualAudienceS);
        }
        // An exact string match, so the configured or root-based URL must equal one audience value
        // character for character.
        if (!actualAudience.contains(expectedAudience)) {
            LOGGER.warning("wrong audience: " + expectedAudience + " vs. " + claims.getAudience());
            return false;
        }
        return true;
    }

    /**
     * Reads the issuer claim before the signature is verified, by aborting from inside the key resolver.
     */
    private static String issuerOf(String jwt) {
        try {
            // The resolver runs after the claims are parsed but before the signature is checked,
            // so throwing here hands back the issuer without verification; malformed tokens still
            // throw their own parser exceptions.
            Jwts.parserBuilder().setSigningKeyResolver(new SigningKeyResolverAdapter() {
                @Override public Key resolveSigningKey(JwsHeader header, Claims claims) {
                    throw new SniffingIssuer(claims.getIssuer());
                }
            }).build().parseClaimsJws(jwt);
            throw new IllegalStateException("should never succeed");
        } catch (SniffingIssuer sniffed) {
            return sniffed.issuer;
        }
    }
    /**
     * Unchecked, so it can leave resolveSigningKey, which declares no checked exceptions.
     */
    private static final class SniffingIssuer extends RuntimeException {
        final String issuer;

        SniffingIssuer(String issuer) {
            this.issuer = issuer;
        }
    }

    /**
     * A fresh client is used for each call and closed afterwards only when the runtime's
     * HttpClient implements AutoCloseable.
     */
    private Map<String, Key> signingKeys() throws Exception {
        var client = ProxyConfiguration.newHttpClient();
        try {
            var configUri = URI.create(issuer + "/.well-known/openid-configuration");
            var oidcConfig = loadJSON(configUri, client);
            // The discovery document must name exactly the configured issuer, or no keys are
            // returned and an exception is thrown.
            if (!issuer.equals(oidcConfig.getString("issuer"))) {
                throw new IllegalArgumentException("issuer mismatch: " + issuer + " vs. " + oidcConfig.getString("issuer"));
            }
            // Resolving against the discovery URI also allows a relative jwks_uri.
            var jwksUri = configUri.resolve(oidcConfig.getString("jwks_uri"));
            var jwks = loadJSON(jwksUri, client);
            return parseJwks(jwks);
        } finally {
            if (client instanceof AutoCloseable ac) {
                ac.close();
            }
        }
    }

    private static JSONObject loadJSON(URI uri, HttpClient client) throws IOException, InterruptedException {
        // Applies to both the discovery and the JWKS fetch; plain http is allowed only in unit
        // tests.
        if (!Main.isUnitTest && !"https".equals(uri.getScheme())) {
            throw new IllegalArgumentException("forbidden scheme: " + uri);
        }
        return JSONObject.fromObject(client.send(ProxyConfiguration.newHttpRequestBuilder(uri).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body());
    }

    private static Map<String, Key> parseJwks(JSONObject jwks) throws InvalidKeySpecException, NoSuchAlgorithmException {
        var result = new HashMap<String, Key>();
        for (var o : jwks.getJSONArray("keys")) {
            var k = (JSONObject) o;
            // Keys without a kid all share the "?" entry, so a later one replaces an earlier one.
            var kid = k.optString("kid", "?");
            // Keys that carry no "use" member read as "" and are skipped along with non-RSA keys.
            if (k.getString("kty").equals("RSA") && k.optString("use").equals("sig")) { // TODO also possible to require alg
                Base64.Decoder decoder = Base64.getUrlDecoder();
                // Modulus and exponent are unsigned big-endian base64url values, and signum 1
                // keeps a leading high bit from making them negative.
                BigInteger n = new BigInteger(1, decoder.decode(k.getString("n")));
                BigInteger e = new BigInteger(1, decoder.decode(k.getString("e")));
                var spec = new RSAPublicKeySpec(n, e);
                result.put(kid, KeyFactory.getInstance("RSA").generatePublic(spec));
            } else {
                LOGGER.warning(() -> "ignoring unsupported key " + k);
            }
        }
        LOGGER.fine(() -> "parsed JWKS: " + result.keySet());
        return result;
    }

}

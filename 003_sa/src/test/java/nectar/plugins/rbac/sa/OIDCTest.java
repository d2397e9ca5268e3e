package nectar.plugins.rbac.sa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;

import hudson.Main;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import oidc.OidcProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.export.Flavor;
import org.kohsuke.stapler.export.ModelBuilder;

class OIDCTest {
    private static OidcProvider provider;

    @BeforeAll static void startProvider() throws Exception {
        provider = new OidcProvider();
    }

    @AfterAll static void stopProvider() {
        provider.close();
        // Cleared so the switch does not leak into later test classes in the same JVM.
        System.clearProperty(OIDC.ENABLED_PROP);
    }

    @BeforeEach void startHost() {
        new Jenkins(new File("home"), "http://localhost:8080/");
        // Set again before each test, because the flag is static and one test turns it off.
        Main.isUnitTest = true;
        System.setProperty(OIDC.ENABLED_PROP, "true");
    }

    private OIDC oidc(String audience) {
        return new OIDC("ci", provider.getIssuer(), "deployer", audience);
    }

    private static boolean check(OIDC oidc, String subject, Object audience) throws Exception {
        var token = provider.sign(Map.of("iss", provider.getIssuer(), "sub", subject, "aud", audience));
        return oidc.check(token, () -> () -> "job/uc/");
    }

    @Test void goodTokensPass() throws Exception {
        assertTrue(check(oidc(null), "deployer", "http://localhost:8080/job/uc/"));
        // A configured audience only needs to be one of the token's audiences.
        assertTrue(check(oidc("https://aud"), "deployer", List.of("https://other", "https://aud")));
        // a key with no "use" member is skipped, not fatal to the whole key set
        provider.publish("{\"kty\":\"RSA\",\"kid\":\"other\",\"n\":\"AQAB\",\"e\":\"AQAB\"}");
        assertTrue(check(oidc(null), "deployer", "http://localhost:8080/job/uc/"));
    }

    @Test void badTokensAreRefused() throws Exception {
        assertFalse(check(oidc(null), "deployer", "https://aud"));
        assertFalse(check(oidc("https://aud"), "intruder", "https://aud"));
        // no network here: fetching this issuer's keys would throw
        assertFalse(check(new OIDC("ci", "https://elsewhere.example", "deployer", null), "deployer", "https://aud"));
        // With the switch off, even a matching token is refused.
        System.clearProperty(OIDC.ENABLED_PROP);
        assertFalse(check(oidc("https://aud"), "deployer", "https://aud"));
    }

    @Test void plainHttpIssuerOnlyInUnitTests() {
        Main.isUnitTest = false;
        // Outside unit-test mode this issuer is rejected with an exception, not a false result.
        assertThrows(IllegalArgumentException.class, () -> check(oidc("https://aud"), "deployer", "https://aud"));
    }

    @Test void storedAndReadBack() {
        var xstream = new XStream();
        // XStream refuses types it was not told to allow, and the converter writes OIDC as
        // attributes.
        xstream.allowTypes(new Class[] {OIDC.class});
        xstream.registerConverter(new ServiceAccountAuthenticationConfiguration.ConverterImpl());
        for (var oidc : List.of(oidc(null), oidc("https://aud"))) {
            assertEquals(oidc, xstream.fromXML(xstream.toXML(oidc)));
        }
        assertThrows(IllegalArgumentException.class, () -> new OIDC("a/b", provider.getIssuer(), "deployer", null));
        // An id of .. is refused when read back, just as the constructor refuses a slash.
        var badId = "<nectar.plugins.rbac.sa.OIDC type='oidc' id='..' issuer='https://i' subject='s'/>";
        assertThrows(ConversionException.class, () -> xstream.fromXML(badId));
    }

    @Test void exported() throws Exception {
        var out = new StringWriter();
        new ModelBuilder().get(OIDC.class).writeTo(oidc(null), Flavor.JSON.createDataWriter(null, out));
        var json = JSONObject.fromObject(out.toString());
        assertEquals("ci", json.getString("id"));
        assertEquals(provider.getIssuer(), json.getString("issuer"));
        assertEquals("deployer", json.getString("subject"));
        assertEquals("oidc", json.getString("type"));
        // A null audience is left out of the export.
        assertFalse(json.has("audience"));
    }
}

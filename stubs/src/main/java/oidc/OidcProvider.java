/*
 * Stand-in for an OIDC issuer, which can't be had here: listens on 127.0.0.1 on a free port,
 * publishes its discovery document and the JWKS of its RSA key, and signs RS256 tokens.
 */
package oidc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

public final class OidcProvider implements AutoCloseable {
    private final HttpServer server;
    private final KeyPair keyPair;
    private final String kid = UUID.randomUUID().toString();
    private final StringBuffer otherKeys = new StringBuffer();

    public OidcProvider() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The discovery document holds only issuer and jwks_uri over plain http, whereas OpenID
        // Connect Discovery requires an https issuer and fields such as authorization_endpoint and
        // id_token_signing_alg_values_supported.
        server.createContext("/.well-known/openid-configuration", exchange -> send(exchange,
                "{\"issuer\":\"" + getIssuer() + "\",\"jwks_uri\":\"" + getIssuer() + "/jwks\"}"));
        server.createContext("/jwks", exchange -> send(exchange, jwks()));
        server.start();
    }

    public String getIssuer() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * @return a token over the given claims, signed with this issuer's key
     */
    public String sign(Map<String, Object> claims) {
        return Jwts.builder().setHeaderParam("kid", kid).addClaims(claims)
                .signWith(keyPair.getPrivate(), SignatureAlgorithm.RS256).compact();
    }

    /**
     * Also publishes the given JWK, a key this issuer does not sign with.
     */
    public void publish(String jwk) {
        otherKeys.append(',').append(jwk);
    }

    private String jwks() {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        return "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"kid\":\"" + kid + "\",\"n\":\"" + base64url(key.getModulus())
                + "\",\"e\":\"" + base64url(key.getPublicExponent()) + "\"}" + otherKeys + "]}";
    }

    private static String base64url(BigInteger number) {
        byte[] bytes = number.toByteArray();
        int skip = bytes[0] == 0 && bytes.length > 1 ? 1 : 0;
        byte[] unsigned = Arrays.copyOfRange(bytes, skip, bytes.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(unsigned);
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override public void close() {
        server.stop(0);
    }
}

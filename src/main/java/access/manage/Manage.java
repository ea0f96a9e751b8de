/*
 * Client of Manage, the registry of identity and service providers; errors are RestClientExceptions.
 */
package access.manage;

import access.model.EntityType;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

@Component
public class Manage {

    private final RestClient restClient;

    /**
     * The base URL comes from the manage.url property. The tests' MockRestServiceServer hooks into
     * the injected builder, so clients built from it get mocked answers.
     */
    public Manage(RestClient.Builder restClientBuilder, @Value("${manage.url}") String manageUrl) {
        this.restClient = restClientBuilder.baseUrl(manageUrl).build();
    }

    /**
     * GETs the provider and returns its JSON object as a map. A 4xx or 5xx answer, such as 404 for
     * an unknown provider, surfaces as an exception when the body is read.
     */
    public Map<String, Object> providerByManageIdentifier(EntityType entityType, String manageIdentifier) {
        return restClient.get().uri("/providers/{type}/{manageIdentifier}", entityType, manageIdentifier)
                .retrieve().body(new ParameterizedTypeReference<>() {
                });
    }

    // The open change requests of the provider, each with an id.
    public List<Map<String, Object>> changeRequests(EntityType entityType, String manageIdentifier) {
        // The enum fills the type segment by its constant name, giving paths such as
        // /change-requests/saml20_idp/idp-example.
        return restClient.get().uri("/change-requests/{type}/{manageIdentifier}", entityType, manageIdentifier)
                .retrieve().body(new ParameterizedTypeReference<>() {
                });
    }
}

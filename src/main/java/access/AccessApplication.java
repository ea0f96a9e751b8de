/*
 * Starts the Spring Boot application. As a WebMvcConfigurer it also registers the
 * UserArgumentResolver, so controller parameters of type User are filled in from the request's
 * signed-in user.
 */
package access;

import access.api.UserArgumentResolver;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@SpringBootApplication
public class AccessApplication implements WebMvcConfigurer {

    private final UserArgumentResolver userArgumentResolver;

    public AccessApplication(UserArgumentResolver userArgumentResolver) {
        this.userArgumentResolver = userArgumentResolver;
    }

    public static void main(String[] args) {
        SpringApplication.run(AccessApplication.class, args);
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // From here on, each handler parameter typed User goes through the resolver. It answers
        // 401 when the header is missing or matches no user.
        resolvers.add(userArgumentResolver);
    }
}

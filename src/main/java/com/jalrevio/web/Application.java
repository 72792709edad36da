package com.jalrevio.web;

import com.jalrevio.framework.sql.rest.Impl.ConnectionList;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * The web service: the module index at "/", the REST controllers of com.jalrevio.web.rest, and the
 * connections of the settings ("connections.NAME" gives NAME's db_config JSON).
 */
@SpringBootApplication
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

	@Bean
	public ConnectionList connectionList(Environment environment) {
		// Binds every "connections.*" property as a map of name to JSON text. get() throws when no
		// such property exists, so at least one connection must be configured.
		return new SettingsConnectionList(
				Binder.get(environment).bind("connections", Bindable.mapOf(String.class, String.class)).get());
	}
}

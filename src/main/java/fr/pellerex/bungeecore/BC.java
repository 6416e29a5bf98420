/*
 * Loads and saves YAML configurations kept in the plugin's data folder, and converts their
 * top-level entries to and from string maps. loadConfig first creates a missing file and then
 * parses it; both file methods rethrow IOException as UncheckedIOException.
 */
package fr.pellerex.bungeecore;

import java.io.*;
import java.nio.file.Files;
import java.util.HashMap;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

// Chat text, and YAML files in the plugin's data folder
public class BC{

	private Plugin plugin;
	private ConfigurationProvider yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);

	public BC(Plugin plugin){
		this.plugin = plugin;
	}

	public static TextComponent text(String text){
		return new TextComponent(text);
	}

	// A missing file is copied from the jar, or made empty
	public Configuration loadConfig(String name){
		File file = new File(plugin.getDataFolder(), name);
		try{
			if(!file.exists()){
				// The folder must exist first, since both Files.copy and createNewFile fail when
				// the parent directory is missing.
				plugin.getDataFolder().mkdirs();
				try(InputStream in = plugin.getResourceAsStream(name)){
					if(in == null) file.createNewFile();
					else Files.copy(in, file.toPath());
				}
			}
			return yaml.load(file);
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
	}

	public void saveConfig(Configuration config, String name){
		try{
			yaml.save(config, new File(plugin.getDataFolder(), name));
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
	}

	// Top-level keys and their values
	public HashMap<String, String> loadMap(Configuration config){
		HashMap<String, String> map = new HashMap<>();
		// Each value is read with getString, so a nested section or a value that isn't a string
		// doesn't keep its content here.
		for(String key : config.getKeys()) map.put(key, config.getString(key));
		return map;
	}

	public Configuration saveMap(Configuration config, HashMap<String, String> map){
		// Each key becomes a top-level entry, overwriting any existing value, while keys that are
		// not in the map stay in the config.
		map.forEach(config::set);
		return config;
	}
}

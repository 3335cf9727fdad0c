/*
 * Writes TypeScript declaration files and editor settings into the scripts directory so that
 * script editors can offer completion for the objects exposed to scripts.
 * generateTypeScriptDefinitions drives the whole process. It creates the types folder and builds
 * index.d.ts in memory. It calls generateClassDefinition once for each non-null injected object,
 * turning that object's public methods into its own .d.ts file. It calls
 * generateRunescapeInterfaces, which writes a hand-written runescape.d.ts and appends a reference
 * to the shared index buffer. Only after those calls is index.d.ts written, followed by
 * jsconfig.json and README.md. Every Java type in a reflected signature is converted by
 * getTypeScriptType using TYPE_MAPPING.
 */
package com.talberix.Scripts.api;

import com.talberix.GodlikePlugin;
import com.talberix.Input.InputManager;
import com.talberix.Scripts.ScriptManager;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;

import org.mozilla.javascript.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The injected fields below serve two roles: they are the objects whose runtime classes get
 * described, and they supply the names of the script globals. ScriptManager comes through a
 * Provider, so it is resolved only when generation runs, not when this singleton is built.
 */
@Singleton
public class StubGenerator {
    private static final Logger log = LoggerFactory.getLogger(StubGenerator.class);

    @Inject
    private GodlikePlugin plugin;

    @Inject
    private Provider<ScriptManager> scriptManagerProvider;

    @Inject
    private Client client;

    @Inject
    private ClientThread clientThread;

    @Inject
    private InputManager inputManager;

    @Inject
    private GameAPI gameAPI;

    @Inject
    private ThreadUtils threadUtils;

    @Inject
    private ScriptLogger logger;

    /**
     * Keys must match Class.getTypeName output, meaning primitive names such as "int" and fully
     * qualified names such as "java.lang.Integer". A Java type that is absent here falls back to
     * its simple name in getTypeScriptType.
     */
    private static final Map<String, String> TYPE_MAPPING = new HashMap<>();
    static {
        // Basic Java types to TypeScript mapping
        TYPE_MAPPING.put("void", "void");
        TYPE_MAPPING.put("boolean", "boolean");
        TYPE_MAPPING.put("byte", "number");
        TYPE_MAPPING.put("short", "number");
        TYPE_MAPPING.put("int", "number");
        TYPE_MAPPING.put("long", "number");
        TYPE_MAPPING.put("float", "number");
        TYPE_MAPPING.put("double", "number");
        TYPE_MAPPING.put("char", "string");
        TYPE_MAPPING.put("java.lang.Boolean", "boolean");
        TYPE_MAPPING.put("java.lang.Byte", "number");
        TYPE_MAPPING.put("java.lang.Short", "number");
        TYPE_MAPPING.put("java.lang.Integer", "number");
        TYPE_MAPPING.put("java.lang.Long", "number");
        TYPE_MAPPING.put("java.lang.Float", "number");
        TYPE_MAPPING.put("java.lang.Double", "number");
        TYPE_MAPPING.put("java.lang.Character", "string");
        TYPE_MAPPING.put("java.lang.String", "string");
        TYPE_MAPPING.put("java.lang.Object", "any");
        
        // Collections
        TYPE_MAPPING.put("java.util.List", "Array<any>");
        TYPE_MAPPING.put("java.util.Set", "Set<any>");
        TYPE_MAPPING.put("java.util.Map", "Record<string, any>");
        TYPE_MAPPING.put("java.util.Collection", "Array<any>");
    }

    /**
     * Returns without writing anything if the types folder cannot be created. An IOException from
     * index.d.ts, jsconfig.json or README.md is only logged, and it skips every later write in the
     * sequence.
     */
    public void generateTypeScriptDefinitions() {
        // Fetched first because the manager is both one of the exposed objects and the target of
        // the final log message.
        ScriptManager scriptManager = scriptManagerProvider.get();
        String scriptsDir = ScriptManager.SCRIPTS_DIR;
        String typesDir = scriptsDir + File.separator + "types";
        File typesDirFile = new File(typesDir);
        // Existence is checked before mkdirs because mkdirs also returns false when the directory
        // already exists, which would otherwise be reported as a failure.
        if (!typesDirFile.exists()) {
            boolean created = typesDirFile.mkdirs();
            if (!created) {
                log.error("Failed to create types directory: {}", typesDir);
                return;
            }
        }

        try {
            // Generate index.d.ts with global API definitions
            StringBuilder indexContent = new StringBuilder();
            indexContent.append("// Type definitions for Godlike Script API\n");
            // Date.toString embeds the current time, so every run produces different file contents
            // even when nothing else changed.
            indexContent.append("// Generated on ").append(new Date()).append("\n\n");

            // Add global functions
            indexContent.append("// Global functions\n");
            // These declarations are fixed text. Nothing in this class reads the script runtime,
            // so they must be edited by hand whenever the globals change.
            indexContent.append("declare function log(message: string): string;\n");
            indexContent.append("declare function logWarning(message: string): string;\n");
            indexContent.append("declare function logError(message: string): string;\n");
            indexContent.append("declare function logDebug(message: string): string;\n");
            indexContent.append("declare function runOnClientThread(fn: () => any): any;\n");
            indexContent.append("declare function safeClientAccess(fn: () => any): any;\n");
            indexContent.append("declare function sleep(ms: number): void;\n");
            indexContent.append("declare function formatNumber(num: number): string;\n");
            indexContent.append("declare function getRandomInt(min: number, max: number): number;\n");
            indexContent.append("declare function chatContains(pattern: string): boolean;\n");
            indexContent.append("declare function getPlayerLocation(): { x: number, y: number, plane: number };\n");
            indexContent.append("declare function getWorldNumber(): number;\n");
            indexContent.append("declare function isLoggedIn(): boolean;\n");
            indexContent.append("declare function getCombatLevel(): number;\n\n");

            // Add exposed classes
            Map<String, Object> exposedClasses = new LinkedHashMap<>();
            exposedClasses.put("client", client);
            exposedClasses.put("clientThread", clientThread);
            exposedClasses.put("plugin", plugin);
            exposedClasses.put("inputManager", inputManager);
            exposedClasses.put("scriptManager", scriptManager);
            exposedClasses.put("gameAPI", gameAPI);
            exposedClasses.put("threadUtils", threadUtils);
            exposedClasses.put ("logger", logger);

            // Generate class definitions
            for (Map.Entry<String, Object> entry : exposedClasses.entrySet()) {
                String varName = entry.getKey();
                Object instance = entry.getValue();
                // A null instance gets neither a global declaration nor a class file.
                if (instance != null) {
                    // getClass returns the runtime class, which may be an implementation or
                    // subclass of the injected type. The declared TypeScript type is therefore
                    // that runtime class's simple name, not the field's declared type.
                    Class<?> clazz = instance.getClass();
                    String className = clazz.getSimpleName();
                    
                    // Add to global variable declarations
                    indexContent.append("declare const ").append(varName).append(": ").append(className).append(";\n");
                    
                    // Generate class definition file
                    generateClassDefinition(typesDir, clazz);
                }
            }

            // Add context object definition
            indexContent.append("\n// Context object containing all available APIs\n");
            indexContent.append("declare const context: {\n");
            // Iterates every key, including those skipped above. The client entry is forced to
            // "Client" so that it matches the hand-written interface in runescape.d.ts instead of
            // the runtime class name.
            for (String varName : exposedClasses.keySet()) {
                indexContent.append("    ").append(varName).append(": ")
                    .append(varName.equals("client") ? "Client" : exposedClasses.get(varName).getClass().getSimpleName())
                    .append(";\n");
            }
            // scriptName is an extra string field with no matching exposed object.
            indexContent.append("    scriptName: string;\n");
            indexContent.append("};\n\n");

            // Add RuneScape-specific interfaces
            generateRunescapeInterfaces(typesDir, indexContent);

            // Write index.d.ts
            Path indexPath = Paths.get(typesDir, "index.d.ts");
            // CREATE with TRUNCATE_EXISTING replaces the whole file on each run. Files.writeString
            // encodes the text as UTF-8.
            Files.writeString(indexPath, indexContent.toString(), 
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            
            log.info("Generated TypeScript definitions at: {}", indexPath);

            // Create jsconfig.json in the root scripts directory
            Path jsConfigPath = Paths.get(scriptsDir, "jsconfig.json");
            // The "include" glob "*.js" matches only scripts at the root of the scripts directory,
            // not in subfolders. typeRoots points at the types folder written above.
            String jsConfigContent = """
                {
                  "compilerOptions": {
                    "target": "es2020",
                    "module": "commonjs",
                    "checkJs": true,
                    "typeRoots": ["./types"],
                    "resolveJsonModule": true,
                    "esModuleInterop": true
                  },
                  "include": ["*.js"],
                  "exclude": ["node_modules"]
                }
                """;
            // Overwritten on every call, so any hand edits to jsconfig.json are lost the next time
            // generation runs.
            Files.writeString(jsConfigPath, jsConfigContent,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            log.info("Created jsconfig.json at: {}", jsConfigPath);

            // Create README.md in the types directory
            Path readmePath = Paths.get(typesDir, "README.md");
            String readmeContent = """
                # Godlike Script API Type Definitions
                
                This directory contains TypeScript definitions for the Godlike Script API.
                These files enable code completion and type checking in editors like VS Code.
                
                ## Usage
                
                1. The `jsconfig.json` file in the scripts directory is configured to use these type definitions.
                2. In VS Code, you should get automatic IntelliSense for the Godlike API.
                3. For manual type hints, you can use JSDoc comments in your scripts:
                
                ```javascript
                /**
                 * @param {number} x - The x coordinate
                 * @param {number} y - The y coordinate
                 */
                function clickPosition(x, y) {
                    inputManager.mouseClick(x, y);
                }
                ```
                """;
            Files.writeString(readmePath, readmeContent,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // Use the existing scriptManager from the beginning of the method
            scriptManager.logInfo("Generated TypeScript API definitions in " + typesDir);
        } catch (IOException e) {
            log.error("Failed to write TypeScript definitions", e);
        }
    }

    /**
     * Writes a single ClassName.d.ts into typesDir that declares an interface holding every public
     * non-Object method of the given class. A write failure is logged and the method returns
     * normally.
     */
    private void generateClassDefinition(String typesDir, Class<?> clazz) {
        String className = clazz.getSimpleName();
        
        // Skip Context as it has a special declaration
        if (clazz == Context.class) {
            return;
        }

        StringBuilder content = new StringBuilder();
        content.append("// Type definitions for ").append(className).append("\n");
        content.append("// Generated on ").append(new Date()).append("\n\n");

        // Start interface definition
        content.append("declare interface ").append(className).append(" {\n");
        
        // Process methods
        Set<String> processedMethods = new HashSet<>();
        // getMethods returns public methods inherited from superclasses and interfaces too, so the
        // interface lists the whole public API, not just the methods declared in this class.
        for (Method method : clazz.getMethods()) {
            // Skip Object methods and non-public methods
            if (method.getDeclaringClass() == Object.class || 
                !Modifier.isPublic(method.getModifiers())) {
                continue;
            }

            // The dedupe key is the name plus the parameter type list, for example
            // "getWidget[int]" or "getX[]" for no arguments. Overloads with different parameters
            // are all kept. Methods sharing name and parameters but differing in return type, such
            // as bridge methods, collapse to whichever getMethods lists first.
            String signature = method.getName() + Arrays.toString(method.getParameterTypes());
            if (processedMethods.contains(signature)) {
                continue;
            }
            processedMethods.add(signature);

            // Add method documentation
            content.append("    /**\n");
            // Parameter names come from reflection. Without parameter metadata in the class file
            // they read arg0, arg1 and so on, in both the docs and the signature.
            content.append("     * ").append(method.getName()).append("\n");
            
            // Add parameter documentation
            Parameter[] parameters = method.getParameters();
            for (Parameter param : parameters) {
                content.append("     * @param ").append(param.getName())
                    .append(" ").append(param.getType().getSimpleName()).append("\n");
            }
            
            // Void methods get no @returns line. Their signature still ends in ": void" through
            // the type table.
            if (method.getReturnType() != void.class) {
                content.append("     * @returns ").append(method.getReturnType().getSimpleName())
                    .append("\n");
            }
            content.append("     */\n");

            // Add method signature with parameter and return types
            content.append("    ").append(method.getName()).append("(");
            for (int i = 0; i < parameters.length; i++) {
                Parameter param = parameters[i];
                if (i > 0) {
                    content.append(", ");
                }
                // getTypeName keeps array brackets, so an int[] parameter goes through
                // getTypeScriptType as "int[]" and becomes Array<number>.
                content.append(param.getName())
                    .append(": ")
                    .append(getTypeScriptType(param.getType().getTypeName()));
            }
            content.append("): ").append(getTypeScriptType(method.getReturnType().getTypeName()))
                .append(";\n\n");
        }

        // End interface definition
        content.append("}\n");

        // Write to file
        try {
            // The file is named after the simple class name and truncated on every run.
            Path filePath = Paths.get(typesDir, className + ".d.ts");
            Files.writeString(filePath, content.toString(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            log.error("Failed to write definition for class: {}", className, e);
        }
    }

    /**
     * Writes a fixed set of game-object interfaces to runescape.d.ts. The index reference is added
     * only after that write succeeds.
     */
    private void generateRunescapeInterfaces(String typesDir, StringBuilder indexContent) {
        StringBuilder rsContent = new StringBuilder();
        rsContent.append("// RuneScape-specific interfaces\n");
        rsContent.append("// Generated on ").append(new Date()).append("\n\n");

        // Generate WorldPoint interface
        rsContent.append("declare interface WorldPoint {\n");
        rsContent.append("    getX(): number;\n");
        rsContent.append("    getY(): number;\n");
        rsContent.append("    getPlane(): number;\n");
        rsContent.append("}\n\n");

        // Generate Player interface
        rsContent.append("declare interface Player {\n");
        rsContent.append("    getName(): string;\n");
        rsContent.append("    getCombatLevel(): number;\n");
        rsContent.append("    getWorldLocation(): WorldPoint;\n");
        rsContent.append("    getHealthRatio(): number;\n");
        rsContent.append("    isIdle(): boolean;\n");
        rsContent.append("    getAnimation(): number;\n");
        rsContent.append("}\n\n");

        // Generate NPC interface
        rsContent.append("declare interface NPC {\n");
        rsContent.append("    getId(): number;\n");
        rsContent.append("    getName(): string;\n");
        rsContent.append("    getCombatLevel(): number;\n");
        rsContent.append("    getWorldLocation(): WorldPoint;\n");
        rsContent.append("    getHealthRatio(): number;\n");
        rsContent.append("    isIdle(): boolean;\n");
        rsContent.append("    getAnimation(): number;\n");
        rsContent.append("}\n\n");

        // Generate ObjectComposition interface
        rsContent.append("declare interface ObjectComposition {\n");
        rsContent.append("    getId(): number;\n");
        rsContent.append("    getName(): string;\n");
        rsContent.append("    getActions(): string[];\n");
        rsContent.append("}\n\n");

        // Generate GameObject interface
        rsContent.append("declare interface GameObject {\n");
        rsContent.append("    getId(): number;\n");
        rsContent.append("    getWorldLocation(): WorldPoint;\n");
        rsContent.append("}\n\n");

        // Generate Client interface
        rsContent.append("declare interface Client {\n");
        // GameState and Widget are used here before they are declared further down, which
        // declaration files allow because declarations are not order dependent.
        rsContent.append("    getGameState(): GameState;\n");
        rsContent.append("    getLocalPlayer(): Player;\n");
        rsContent.append("    getFPS(): number;\n");
        rsContent.append("    getPlayers(): Player[];\n");
        rsContent.append("    getNpcs(): NPC[];\n");
        rsContent.append("    getWorldType(): number;\n");
        rsContent.append("    isClientThread(): boolean;\n");
        rsContent.append("    getCanvasHeight(): number;\n");
        rsContent.append("    getCanvasWidth(): number;\n");
        rsContent.append("    getWidget(id: number): Widget;\n");
        rsContent.append("    getObjectDefinition(id: number): ObjectComposition;\n");
        rsContent.append("}\n\n");

        // Generate GameState enum
        rsContent.append("declare enum GameState {\n");
        rsContent.append("    STARTING,\n");
        rsContent.append("    LOGIN_SCREEN,\n");
        rsContent.append("    LOGGING_IN,\n");
        rsContent.append("    LOADING,\n");
        rsContent.append("    LOGGED_IN,\n");
        rsContent.append("    CONNECTION_LOST,\n");
        rsContent.append("    HOPPING,\n");
        rsContent.append("    LOGIN_SCREEN_AUTHENTICATOR\n");
        rsContent.append("}\n\n");

        // Generate Widget interface
        rsContent.append("declare interface Widget {\n");
        rsContent.append("    getId(): number;\n");
        rsContent.append("    getText(): string;\n");
        rsContent.append("    getChildren(): Widget[];\n");
        rsContent.append("    isHidden(): boolean;\n");
        rsContent.append("    getType(): number;\n");
        rsContent.append("    getItemId(): number;\n");
        rsContent.append("    getItemQuantity(): number;\n");
        rsContent.append("    getModelId(): number;\n");
        rsContent.append("    getActions(): string[];\n");
        rsContent.append("    getBounds(): Rectangle;\n");
        rsContent.append("    getX(): number;\n");
        rsContent.append("    getY(): number;\n");
        rsContent.append("    getWidth(): number;\n");
        rsContent.append("    getHeight(): number;\n");
        rsContent.append("}\n\n");

        // Generate Rectangle interface
        rsContent.append("declare interface Rectangle {\n");
        // Rectangle is declared with plain properties rather than getter methods, unlike the other
        // interfaces in this file.
        rsContent.append("    x: number;\n");
        rsContent.append("    y: number;\n");
        rsContent.append("    width: number;\n");
        rsContent.append("    height: number;\n");
        rsContent.append("}\n\n");

        // Write to file
        try {
            Path filePath = Paths.get(typesDir, "runescape.d.ts");
            Files.writeString(filePath, rsContent.toString(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            
            // Add reference to index.d.ts
            indexContent.append("/// <reference path=\"./runescape.d.ts\" />\n");
        } catch (IOException e) {
            log.error("Failed to write RuneScape interfaces", e);
        }
    }

    /**
     * Converts a Java type name to TypeScript text by peeling one "[]" suffix per recursion.
     * "int[][]" becomes Array<Array<number>>, for example. Names that are not in the table become
     * the segment after the last dot.
     */
    private String getTypeScriptType(String javaType) {
        // Handle arrays
        if (javaType.endsWith("[]")) {
            // Removes exactly the two bracket characters, leaving any further "[]" pairs for the
            // recursive call.
            String baseType = javaType.substring(0, javaType.length() - 2);
            return "Array<" + getTypeScriptType(baseType) + ">";
        }

        // Look up in type mapping
        String tsType = TYPE_MAPPING.get(javaType);
        if (tsType != null) {
            return tsType;
        }

        // Handle unknown types
        String[] parts = javaType.split("\\.");
        // "net.runelite.api.Player" yields "Player". A nested class keeps its '$' form, so
        // "a.b.Outer$Inner" yields "Outer$Inner". A name with no dot is returned unchanged.
        return parts[parts.length - 1]; // Return simple class name for custom types
    }
}

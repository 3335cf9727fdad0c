package com.talberix.Scripts.api;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template system for common automation patterns.
 * Allows pre-building common scripts like banking, combat, etc.
 */
@Singleton
public class ScriptTemplate {
    
    private static final Logger log = LoggerFactory.getLogger(ScriptTemplate.class);
    
    @Inject
    private ScriptBuilder builder;
    
    /**
     * Registering an existing name replaces the earlier template.
     */
    private final Map<String, Consumer<ScriptBuilder>> templates = new HashMap<>();
    
    /**
     * Register a template for reuse.
     */
    public void registerTemplate(String name, Consumer<ScriptBuilder> template) {
        templates.put(name, template);
        log.debug("Registered script template: {}", name);
    }
    
    /**
     * Get a registered template.
     */
    public Consumer<ScriptBuilder> getTemplate(String name) {
        return templates.get(name);
    }
    
    /**
     * Execute a template by name. An unknown name yields an empty script.
     */
    public ScriptBuilder executeTemplate(String name) {
        Consumer<ScriptBuilder> template = templates.get(name);
        if (template == null) {
            log.error("Template not found: {}", name);
            return builder.start();
        }
        
        ScriptBuilder scriptBuilder = builder.start();
        template.accept(scriptBuilder);
        return scriptBuilder;
    }
    
    /**
     * Execute a template with custom parameters.
     */
    public ScriptBuilder executeTemplate(String name, Consumer<Map<String, Object>> paramSetter) {
        Map<String, Object> params = new HashMap<>();
        // The setter runs before the template lookup, so it is called even when the name is
        // unknown.
        paramSetter.accept(params);
        
        ScriptBuilder scriptBuilder = builder.start();
        // The parameter map goes in as the first step, ahead of every step the template adds.
        scriptBuilder.compute(() -> params);
        
        // Unlike the single-argument overload, an unknown name here still returns a script holding
        // the parameter step.
        Consumer<ScriptBuilder> template = templates.get(name);
        if (template != null) {
            template.accept(scriptBuilder);
        } else {
            log.error("Template not found: {}", name);
        }
        
        return scriptBuilder;
    }
    
    /**
     * Initialize default templates for common operations.
     */
    public void initializeDefaultTemplates() {
        // Banking template
        registerTemplate("bank", b -> b
            .compute(() -> {
                // Find nearest bank
                log.debug("Finding nearest bank");
                return null;
            })
            .randomDelay(500, 1200)
            .then(() -> {
                // Walk to bank
                log.debug("Walking to bank");
            })
            .randomDelay(3000, 5000)
            .then(() -> {
                // Open bank
                log.debug("Opening bank");
            })
            .randomDelay(600, 1000)
        );
        
        // Eat food template
        registerTemplate("eat-food", b -> b
            .then(() -> {
                // Find food in inventory
                log.debug("Finding food in inventory");
            })
            .randomDelay(200, 600)
            .then(() -> {
                // Click food
                log.debug("Clicking on food");
            })
            .randomDelay(600, 1200)
        );
        
        // Combat template
        registerTemplate("combat", b -> b
            .compute(() -> {
                log.debug("Finding target to attack");
                return null; // Target selection
            })
            .randomDelay(300, 800)
            .then(() -> {
                log.debug("Attacking target");
            })
            .whileLoop(
                () -> true, // Runs until broken out of or the iteration limit is hit
                loopBuilder -> loopBuilder
                    .randomDelay(1000, 2000)
                    .ifThen(
                        () -> Math.random() < 0.2, // Simulated low-HP check
                        then -> {
                            // Eat food if needed
                            Consumer<ScriptBuilder> eatFood = getTemplate("eat-food");
                            // If "eat-food" is not registered, this branch adds no steps and the
                            // loop only waits.
                            if (eatFood != null) {
                                eatFood.accept(then);
                            }
                        }
                    )
                    .ifThen(
                        () -> Math.random() < 0.1, // Simulated target-death check
                        then -> then.breakLoop()
                    ),
                20
            )
        );
    }
}

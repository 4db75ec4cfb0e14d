/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class BucketLifecycleConfiguration {

    private final com.amazonaws.services.s3.model.BucketLifecycleConfiguration result;

    public BucketLifecycleConfiguration(com.amazonaws.services.s3.model.BucketLifecycleConfiguration result) {
        this.result = result;
    }

    public List<Rule> getRules() {
        // A new list of wrappers is built on each call, so changes to it never reach the
        // configuration, unlike the SDK, whose getter returns the configuration's own list.
        List<Rule> rules = new ArrayList<Rule>();
        for (com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Rule rule : result.getRules()) {
            rules.add(new Rule(rule));
        }
        return rules;
    }

    public static class Rule {

        private final com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Rule rule;

        Rule(com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Rule rule) {
            this.rule = rule;
        }

        public String getId() {
            return rule.getId();
        }

        public String getStatus() {
            return rule.getStatus();
        }

        public List<Transition> getTransitions() {
            List<Transition> transitions = new ArrayList<Transition>();
            for (com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Transition transition : rule.getTransitions()) {
                transitions.add(new Transition(transition));
            }
            return transitions;
        }
    }

    public static class Transition {

        private final com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Transition transition;

        Transition(com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Transition transition) {
            this.transition = transition;
        }

        public String getStorageClassAsString() {
            return transition.getStorageClassAsString();
        }

        public int getDays() {
            return transition.getDays();
        }
    }
}

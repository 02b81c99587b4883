/*
 * Lists the node categories of a flow and binds each one to two things: the identifier of the
 * editor form that configures it, and the parser that reads its definition. Every constant is an
 * anonymous subclass that overrides both abstract methods, so a new category must supply both or
 * the enum will not compile. getParser builds a new parser on each call, so no parser state is
 * shared between calls. Lane is the only category whose getParser returns null, and four
 * categories reuse the manual starter form.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.isc.iscb.platform.core.sf.parser.n.ApiInvokerParser;
import kd.isc.iscb.platform.core.sf.parser.n.BillSplittingParser;
import kd.isc.iscb.platform.core.sf.parser.n.BlockParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCompParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataConversionParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCopyParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCopySchemaParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCopyTriggerParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataLoaderParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataRetrieverParser;
import kd.isc.iscb.platform.core.sf.parser.n.EmptyNodeParser;
import kd.isc.iscb.platform.core.sf.parser.n.EndTerminationParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventRaiserParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventWaitingParser;
import kd.isc.iscb.platform.core.sf.parser.n.ExternalWorkflowParser;
import kd.isc.iscb.platform.core.sf.parser.n.FieldMappingParser;
import kd.isc.iscb.platform.core.sf.parser.n.FunctionParser;
import kd.isc.iscb.platform.core.sf.parser.n.LoopBlockParser;
import kd.isc.iscb.platform.core.sf.parser.n.ManualStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessagePublisherParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageWaitingParser;
import kd.isc.iscb.platform.core.sf.parser.n.NoticeSenderParser;
import kd.isc.iscb.platform.core.sf.parser.n.RPANodeParser;
import kd.isc.iscb.platform.core.sf.parser.n.ScriptNodeParser;
import kd.isc.iscb.platform.core.sf.parser.n.SubFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.SubFlowStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.TimerStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.TimerWaitingParser;
import kd.isc.iscb.platform.core.sf.parser.n.ValueConversionParser;
import kd.isc.iscb.platform.core.sf.parser.n.WebApiInvokerParser;

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting or reordering
 * constants shifts the ordinals of every constant that follows.
 */
public enum NodeCategory {
    /**
     * Returns isc_sf_manual_starter, the same form that SubFlowStarter, End and EndTermination
     * also return.
     */
    ManualStarter {
        @Override
        public String getEditorForm() {
            return "isc_sf_manual_starter";
        }

        @Override
        public NodeParser getParser() {
            return new ManualStarterParser();
        }
    },
    /**
     * Pairs the timer starter form with TimerStarterParser. TimerWaiting further down has its own
     * form and parser.
     */
    TimerStarter {
        @Override
        public String getEditorForm() {
            return "isc_sf_timer_starter";
        }

        @Override
        public NodeParser getParser() {
            return new TimerStarterParser();
        }
    },

    /**
     * EventWaiting and EventRaiser further down each use a separate form and parser from this
     * starter.
     */
    EventStarter {
        @Override
        public String getEditorForm() {
            return "isc_sf_event_starter";
        }

        @Override
        public NodeParser getParser() {
            return new EventStarterParser();
        }
    },
    /**
     * MessageWaiting and MessagePublisher below use forms and parsers distinct from this
     * starter's.
     */
    MessageStarter {
        @Override
        public String getEditorForm() {
            return "isc_sf_message_starter";
        }

        @Override
        public NodeParser getParser() {
            return new MessageStarterParser();
        }
    },
    /**
     * Shares the manual starter form but parses with SubFlowStarterParser, so for this category
     * the form and the parser do not vary together.
     */
    SubFlowStarter {
        @Override
        public String getEditorForm() {
            return "isc_sf_manual_starter";
        }

        @Override
        public NodeParser getParser() {
            return new SubFlowStarterParser();
        }
    },
    /**
     * Reuses the manual starter form and returns EmptyNodeParser, unlike EndTermination, which has
     * a parser of its own.
     */
    End {
        @Override
        public String getEditorForm() {
            return "isc_sf_manual_starter";
        }

        @Override
        public NodeParser getParser() {
            return new EmptyNodeParser();
        }
    },
    /**
     * DataCopy is the copy category that is not deprecated. The two categories after it still
     * resolve to their own forms and parsers.
     */
    DataCopy {
        @Override
        public String getEditorForm() {
            return "isc_sf_dc_editor";
        }

        @Override
        public NodeParser getParser() {
            return new DataCopyParser();
        }
    },
    @Deprecated
    DataCopySchema {
        @Override
        public String getEditorForm() {
            return "isc_sf_dc_schema_editer";
        }

        @Override
        public NodeParser getParser() {
            return new DataCopySchemaParser();
        }
    },
    /**
     * Also deprecated, and like DataCopySchema it still returns both a form and a parser.
     */
    @Deprecated
    DataCopyTrigger {
        @Override
        public String getEditorForm() {
            return "isc_sf_dc_trigger_editor";
        }

        @Override
        public NodeParser getParser() {
            return new DataCopyTriggerParser();
        }
    },
    /**
     * DataRetriever, FieldMapping, DataConversion, DataLoader, DataComp and ValueConversion each
     * map to a distinct form and parser, with no values shared.
     */
    DataRetriever {
        @Override
        public String getEditorForm() {
            return "isc_sf_data_retriever";
        }

        @Override
        public NodeParser getParser() {
            return new DataRetrieverParser();
        }
    },
    FieldMapping {
        @Override
        public String getEditorForm() {
            return "isc_sf_field_mapping";
        }

        @Override
        public NodeParser getParser() {
            return new FieldMappingParser();
        }
    },
    DataConversion {
        @Override
        public String getEditorForm() {
            return "isc_sf_data_conversion";
        }

        @Override
        public NodeParser getParser() {
            return new DataConversionParser();
        }
    },
    DataLoader {
        @Override
        public String getEditorForm() {
            return "isc_sf_data_loader_editor";
        }

        @Override
        public NodeParser getParser() {
            return new DataLoaderParser();
        }
    },
    DataComp {
        @Override
        public String getEditorForm() {
            return "isc_sf_data_comp_editor";
        }

        @Override
        public NodeParser getParser() {
            return new DataCompParser();
        }
    },
    ValueConversion {
        @Override
        public String getEditorForm() {
            return "isc_sf_value_conversion";
        }

        @Override
        public NodeParser getParser() {
            return new ValueConversionParser();
        }
    },
    /**
     * Function, Script, ApiInvoker and WebApiInvoker each return a distinct form identifier and
     * their own parser class.
     */
    Function {
        @Override
        public String getEditorForm() {
            return "isc_sf_function_editor";
        }

        @Override
        public NodeParser getParser() {
            return new FunctionParser();
        }
    },
    Script {
        @Override
        public String getEditorForm() {
            return "isc_sf_script_node_editor";
        }

        @Override
        public NodeParser getParser() {
            return new ScriptNodeParser();
        }
    },
    RPA {
        @Override
        public String getEditorForm() {
            return "isc_sf_rpa";
        }

        @Override
        public NodeParser getParser() {
            return new RPANodeParser();
        }
    },
    ApiInvoker {
        @Override
        public String getEditorForm() {
            return "isc_sf_api_function";
        }

        @Override
        public NodeParser getParser() {
            return new ApiInvokerParser();
        }
    },
    WebApiInvoker {
        @Override
        public String getEditorForm() {
            return "isc_sf_webapi";
        }

        @Override
        public NodeParser getParser() {
            return new WebApiInvokerParser();
        }
    },
    /**
     * EventRaiser and MessagePublisher return forms different from those of the matching starters
     * and waiting nodes.
     */
    EventRaiser {
        @Override
        public String getEditorForm() {
            return "isc_sf_event_raiser";
        }

        @Override
        public NodeParser getParser() {
            return new EventRaiserParser();
        }
    },
    MessagePublisher {
        @Override
        public String getEditorForm() {
            return "isc_sf_mq_publisher";
        }

        @Override
        public NodeParser getParser() {
            return new MessagePublisherParser();
        }
    },
    NoticeSender {
        @Override
        public String getEditorForm() {
            return "isc_sf_notice_sender";
        }

        @Override
        public NodeParser getParser() {
            return new NoticeSenderParser();
        }
    },
    /**
     * Reuses the manual starter form but parses with EndTerminationParser, not the EmptyNodeParser
     * that End uses.
     */
    EndTermination {
        @Override
        public String getEditorForm() {
            return "isc_sf_manual_starter";
        }

        @Override
        public NodeParser getParser() {
            return new EndTerminationParser();
        }
    },
    ExternalWorkflow {
        @Override
        public String getEditorForm() {
            return "isc_sf_external_workflow";
        }

        @Override
        public NodeParser getParser() {
            return new ExternalWorkflowParser();
        }
    },
    /**
     * TimerWaiting, EventWaiting and MessageWaiting each have their own form and parser, separate
     * from the starter of the same kind.
     */
    TimerWaiting {
        @Override
        public String getEditorForm() {
            return "isc_sf_timer_waiting";
        }

        @Override
        public NodeParser getParser() {
            return new TimerWaitingParser();
        }
    },
    EventWaiting {
        @Override
        public String getEditorForm() {
            return "isc_sf_event_waiting";
        }

        @Override
        public NodeParser getParser() {
            return new EventWaitingParser();
        }
    },
    MessageWaiting {
        @Override
        public String getEditorForm() {
            return "isc_sf_message_waiting";
        }

        @Override
        public NodeParser getParser() {
            return new MessageWaitingParser();
        }
    },
    BillSplitting {

        @Override
        public String getEditorForm() {
            return "isc_sf_bill_splitting";
        }

        @Override
        public NodeParser getParser() {
            return new BillSplittingParser();
        }
    },
    /**
     * SubFlow has its own subflow editor form, while SubFlowStarter above reuses the manual
     * starter form.
     */
    SubFlow {
        @Override
        public String getEditorForm() {
            return "isc_sf_subflow_editor";
        }

        @Override
        public NodeParser getParser() {
            return new SubFlowParser();
        }
    },
    /**
     * Block and LoopBlock keep separate forms and separate parser classes.
     */
    Block {
        @Override
        public String getEditorForm() {
            return "isc_sf_block";
        }

        @Override
        public NodeParser getParser() {
            return new BlockParser();
        }
    },
    LoopBlock {
        @Override
        public String getEditorForm() {
            return "isc_sf_loop_block";
        }

        @Override
        public NodeParser getParser() {
            return new LoopBlockParser();
        }
    },
    /**
     * getParser returns null for Lane, so a caller that walks all categories gets null here and
     * has to check it before using the parser.
     */
    Lane {
        @Override
        public String getEditorForm() {
            return "isc_sf_lane_editor";
        }

        @Override
        public NodeParser getParser() {
            return null;
        }
    };

    private static final String ISC_SF_MANUAL_STARTER = "isc_sf_manual_starter";

    /**
     * Several constants return the same form string, so this value cannot be used to tell
     * categories apart.
     */
    public abstract String getEditorForm();

    /**
     * For every constant except Lane, this builds and returns a new parser object on each call;
     * Lane returns null.
     */
    public abstract NodeParser getParser();

}

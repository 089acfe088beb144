package com.ixretia.wasp.admin.interceptor;

/**
 * The size limits of MsgSizeCheckerInterceptor as kept in the main configuration: one limit
 * element per binding path.
 */
public interface MsgSizeCheckerInterceptorConfigHelper {
    public interface MsgSizeCheckerInterceptorConfig {
        public interface Limit {
            public String getValue();
            public void setValue(String value);

            public String getBinding();
            public void setBinding(String binding);
        }

        public Limit[] getLimit();
        public void setLimit(Limit[] limit);
        public Limit newLimit();
    }

    public MsgSizeCheckerInterceptorConfig getMsgSizeCheckerInterceptorConfig();
    public void setMsgSizeCheckerInterceptorConfig(MsgSizeCheckerInterceptorConfig config);
    public MsgSizeCheckerInterceptorConfig newMsgSizeCheckerInterceptorConfig();
}

/*
 * Work a Connection runs repeatedly on one client until its stop flag is set.
 */
package cn.torronix.epcms.remedy.server;

/**
 * 实现接口业务逻辑，在Connection有新连接过来的时候，自动调用此方法，处理完业务退出，Connection会自动保持连接，关闭输入输出流
 */
public interface Service {
    public String getName();

    public boolean service(RemedyServer.Connection connection) throws Exception;
}

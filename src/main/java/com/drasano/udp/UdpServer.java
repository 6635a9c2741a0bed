/*
 * Console program that listens for UDP datagrams on port 7070 and prints each sender's address and
 * the received bytes in hex. main() starts one receive thread and returns; that non-daemon thread
 * keeps the JVM running.
 */
package com.drasano.udp;

import com.ipotensic.baselib.utils.ParseUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UdpServer {


    public static void main(String[] args) throws IOException {

        new Thread(new Runnable() {
            @Override
            public void run() {

                DatagramSocket client;
                try {

                    // If port 7070 cannot be bound, the stack trace is printed and the thread
                    // ends, so nothing else runs.
                    client = new DatagramSocket(7070);
                } catch (Exception e) {
                    e.printStackTrace();

                    return;
                }
                // Loops forever; any receive or print error is ignored and the next datagram is
                // awaited.
                while (true)

                    try {


                        // A two-byte buffer fits the {head, command} messages UdpCommander sends.
                        // Longer datagrams are cut to their first two bytes; only the bytes
                        // received are printed.
                        byte[] receive = new byte[2];

                        DatagramPacket receivePacket = new DatagramPacket(
                                receive, receive.length);//注意,receive是本地缓冲区数组的大小
                        client.receive(receivePacket);//接收数据

                        InetAddress ipAddress = receivePacket.getAddress();
                        byte[] data = receivePacket.getData();                    //返回数据缓冲区

                        System.out.println("sender :" + ipAddress.getHostAddress());
                        System.out.println(ParseUtil.byteToHexString(Arrays.copyOf(data, receivePacket.getLength())));
                    } catch (Exception e) {
                    }
            }
        }).start();


    }

}

/*
 * Starts the application context, generates and prints the requested number of serial numbers for
 * one type, then closes the context and exits with its exit code.
 */
package com.jalderix.example;

import com.jalderix.common.annotation.EnableMybatisUserInject;
import com.jalderix.common.annotation.EnableSerialNo;
import com.jalderix.common.service.SerialNoService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例：按命令行给出的类型和数量打印序列号，例如 ORDER 3
 */
@SpringBootApplication
@EnableSerialNo
@EnableMybatisUserInject
public class ExampleApplication {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        SerialNoService serialNoService = context.getBean(SerialNoService.class);
        // args[0] is the type and args[1] the count; fewer than two arguments or a non-numeric
        // count throws before anything is printed.
        int count = Integer.parseInt(args[1]);
        for (int i = 0; i < count; i++) {
            System.out.println(serialNoService.generateCode(args[0]));
        }
        System.exit(SpringApplication.exit(context));
    }
}

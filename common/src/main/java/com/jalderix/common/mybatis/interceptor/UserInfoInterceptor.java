/*
 * MyBatis plugin that wraps Executor.update and, before the statement runs, fills null audit
 * fields on the entity with the current user from RpcContextUtils and the current time. The suffix
 * of the mapped statement id picks the handling: single inserts and primary-key updates go through
 * a BeanMap view, example updates rewrite the record entry, and insertList fills each element.
 * Failures while filling are logged and swallowed, so the update always proceeds.
 */
package com.jalderix.common.mybatis.interceptor;

import com.jalderix.common.util.RpcContextUtils;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.beanutils.BeanMap;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.defaults.DefaultSqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增/修改时自动注入操作人员信息及时间
 */
@Intercepts(
        {
                // MyBatis sends inserts, updates and deletes through this one method, so deletes
                // arrive here too but match no branch.
                @Signature(type = Executor.class,method = "update",args = {MappedStatement.class, Object.class})
        }
)
public class UserInfoInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(UserInfoInterceptor.class);

    // Matched with endsWith against the statement id; the leading dot means an id ending in
    // .insertList fails the .insert test and reaches its own branch.
    private static final String INSERT = ".insert";
    private static final String INSERT_LIST = ".insertList";

    private static final String UPDATE = ".updateByPrimaryKey";
    private static final String UPDATE_SELECTIVE = ".updateByPrimaryKeySelective";
    private static final String UPDATE_EXAMPLE = ".updateByExample";
    private static final String UPDATE_EXAMPLE_SELECTIVE = ".updateByExampleSelective";


    public UserInfoInterceptor(){
        log.info("初始化组件:[Mybatis自动注入用户信息]");
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // 执行方法
        Method method = invocation.getMethod();
        // 执行对象
        Object target = invocation.getTarget();
        // 执行参数
        Object[] args = invocation.getArgs();

        try{
            MappedStatement ms = (MappedStatement) args[0];
            Object parameter = args[1];
            // Stays null in the example-update and list branches, which change their parameters in
            // place.
            Map replaceParameter = null;
            if (ms.getId().endsWith(INSERT)) {
                // BeanMap writes through the entity's setters, so filled values land on the entity
                // as well as on the map.
                replaceParameter = replaceInsertUserInfo(new BeanMap(parameter),LocalDateTime.now());
            } else if(ms.getId().endsWith(UPDATE) || ms.getId().endsWith(UPDATE_SELECTIVE)){
                replaceParameter = replaceUpdateUserInfo(new BeanMap(parameter),LocalDateTime.now());
            }else if(ms.getId().endsWith(UPDATE_EXAMPLE) || ms.getId().endsWith(UPDATE_EXAMPLE_SELECTIVE)){
                if(parameter instanceof MapperMethod.ParamMap){
                    MapperMethod.ParamMap paramMap = (MapperMethod.ParamMap) parameter;
                    Object record = paramMap.get("record");
                    Map newParam = replaceUpdateUserInfo(new BeanMap(record),LocalDateTime.now());
                    if(newParam != null){
                        paramMap.put("record",newParam);
                    }
                }
            } else if(ms.getId().endsWith(INSERT_LIST)){
                if(parameter instanceof DefaultSqlSession.StrictMap){
                    DefaultSqlSession.StrictMap strictMap = (DefaultSqlSession.StrictMap) parameter;
                    Object listObj = strictMap.get("list");
                    if(listObj instanceof List){
                        LocalDateTime time = LocalDateTime.now();
                        List list = (List) listObj;
                        for(Object obj : list){
                            // The returned map is dropped; the setters have already updated each
                            // element.
                            replaceInsertUserInfo(new BeanMap(obj),time);
                        }
                    }
                }

            }
            // When any field was filled, the BeanMap view replaces the entity as the statement
            // parameter.
            if(replaceParameter != null){
                args[1] = replaceParameter;
            }
        } catch (Exception e) {
            log.error("设置用户信息异常",e);
        }
        // Errors thrown by the update itself come back wrapped in InvocationTargetException by
        // reflection.
        return method.invoke(target, args);
    }

    // Returns the same map if any field was written, or null so the caller keeps the original
    // parameter. Example: updateUser null and updateTime already set gives updateUser filled,
    // updateTime kept, map returned.
    private Map<Object,Object> replaceUpdateUserInfo(Map<Object,Object> paramMap,LocalDateTime time){
        Set<Boolean> replaceFlag = new HashSet<Boolean>();
        replace(replaceFlag,paramMap,"updateUser", RpcContextUtils.getUserId());
        replace(replaceFlag,paramMap,"updateUsertype", RpcContextUtils.getUserType());
        replace(replaceFlag,paramMap,"updateName", RpcContextUtils.getChineseName());
        replace(replaceFlag,paramMap,"updateUserName", RpcContextUtils.getChineseName());
        replace(replaceFlag,paramMap,"updateDate", time.toLocalDate());
        replace(replaceFlag,paramMap,"updateTime", time);
        if(replaceFlag.contains(true)){
            return paramMap;
        }else {
            return null;
        }
    }

    // Insert counterpart of replaceUpdateUserInfo using the create-prefixed fields.
    private Map<Object,Object> replaceInsertUserInfo(Map<Object,Object> paramMap,LocalDateTime time){
        Set<Boolean> replaceFlag = new HashSet<Boolean>();
        replace(replaceFlag,paramMap,"createUser", RpcContextUtils.getUserId());
        replace(replaceFlag,paramMap,"createUsertype", RpcContextUtils.getUserType());
        replace(replaceFlag,paramMap,"createName", RpcContextUtils.getChineseName());
        replace(replaceFlag,paramMap,"createUserName", RpcContextUtils.getChineseName());
        replace(replaceFlag,paramMap,"createDate", time.toLocalDate());
        replace(replaceFlag,paramMap,"createTime", time);
        if(replaceFlag.contains(true)){
            return paramMap;
        }else {
            return null;
        }
    }

    // Writes only when the key exists and its value is null, so caller-set values are kept and
    // absent properties ignored.
    private void replace(Set<Boolean> booleanSet,Map<Object,Object> paramMap,String key,Object val){
        if(paramMap.containsKey(key)){
            if(paramMap.get(key) == null){
                paramMap.put(key,val);
                log.info("set {}:{}",key,val);
                booleanSet.add(true);
            }
        }
        // Added on every call, so the set holds true only if some call wrote; three calls with one
        // write leave {true, false}.
        booleanSet.add(false);
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets matching the @Intercepts signatures, here Executor, and
        // returns other objects unchanged.
        return Plugin.wrap(target,this);
    }

    @Override
    public void setProperties(Properties properties) {

    }
}

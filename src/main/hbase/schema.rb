create 'hbase_m_ashitnews_pro', 'cf'
create 'hbase_r_ashitnews_pro', 'cf'
